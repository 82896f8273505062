package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Configuration</b></em>'.
 * @generated
 */
public class ConfigurationQueryModelImpl extends SimpleItemQueryModelImpl implements BaseConfigurationQueryModel.ManyConfigurationQueryModel, BaseConfigurationQueryModel.ConfigurationQueryModel, IBaseConfigurationQueryModel.IManyConfigurationQueryModel, IBaseConfigurationQueryModel.IConfigurationQueryModel {

	private StringField id;
	private StringField name;
	private StringField description;
	private ConfigurationQueryModelImpl parent;
	private DateTimeField creationTime;
	private EnumField type;
	private BooleanField archived;
	private ConfigurationQueryModelImpl dependents;
	private UUIDField context;
	private ComponentQueryModelImpl component;
	private ContributorQueryModelImpl creator;
	private ChangeSetQueryModelImpl changeSet;
	private ConfigurationQueryModelImpl subconfigurations;

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("Configuration", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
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
	public StringField name() {
		return this.name;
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
	public ConfigurationQueryModelImpl parent() {
		synchronized (this) {
			if (parent == null) {
				this.parent = new ConfigurationQueryModelImpl(this._implementation, "parent"); //$NON-NLS-1$
			}
			return this.parent;
		}
	}

	/**
	 * @generated
	 */
	public DateTimeField creationTime() {
		return this.creationTime;
	}

	/**
	 * @generated
	 */
	public EnumField type() {
		return this.type;
	}

	/**
	 * @generated
	 */
	public BooleanField archived() {
		return this.archived;
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl dependents() {
		synchronized (this) {
			if (dependents == null) {
				this.dependents = new ConfigurationQueryModelImpl(this._implementation, "dependents"); //$NON-NLS-1$
				getImplementation(this.dependents).setSingleValueRef(false);
			}
			return this.dependents;
		}
	}

	/**
	 * @generated
	 */
	public UUIDField context() {
		return this.context;
	}

	/**
	 * @generated
	 */
	public ComponentQueryModelImpl component() {
		synchronized (this) {
			if (component == null) {
				this.component = new ComponentQueryModelImpl(this._implementation, "component"); //$NON-NLS-1$
			}
			return this.component;
		}
	}

	/**
	 * @generated
	 */
	public ContributorQueryModelImpl creator() {
		synchronized (this) {
			if (creator == null) {
				this.creator = new ContributorQueryModelImpl(this._implementation, "creator"); //$NON-NLS-1$
			}
			return this.creator;
		}
	}

	/**
	 * @generated
	 */
	public ChangeSetQueryModelImpl changeSet() {
		synchronized (this) {
			if (changeSet == null) {
				this.changeSet = new ChangeSetQueryModelImpl(this._implementation, "changeSet"); //$NON-NLS-1$
			}
			return this.changeSet;
		}
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl subconfigurations() {
		synchronized (this) {
			if (subconfigurations == null) {
				this.subconfigurations = new ConfigurationQueryModelImpl(this._implementation, "subconfigurations"); //$NON-NLS-1$
				getImplementation(this.subconfigurations).setSingleValueRef(false);
			}
			return this.subconfigurations;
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
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.description = new StringField(_implementation, "description"); //$NON-NLS-1$
		allFieldNames.add("description"); //$NON-NLS-1$
		allFields.put("description", this.description); //$NON-NLS-1$
		allReferenceNames.add("parent"); //$NON-NLS-1$
		this.creationTime = new DateTimeField(_implementation, "creationTime"); //$NON-NLS-1$
		allFieldNames.add("creationTime"); //$NON-NLS-1$
		allFields.put("creationTime", this.creationTime); //$NON-NLS-1$
		this.type = new EnumField(_implementation, "type"); //$NON-NLS-1$
		allFieldNames.add("type"); //$NON-NLS-1$
		allFields.put("type", this.type); //$NON-NLS-1$
		this.archived = new BooleanField(_implementation, "archived"); //$NON-NLS-1$
		allFieldNames.add("archived"); //$NON-NLS-1$
		allFields.put("archived", this.archived); //$NON-NLS-1$
		allReferenceNames.add("dependents"); //$NON-NLS-1$
		this.context = new UUIDField(_implementation, "context"); //$NON-NLS-1$
		allFieldNames.add("context"); //$NON-NLS-1$
		allFields.put("context", this.context); //$NON-NLS-1$
		allReferenceNames.add("component"); //$NON-NLS-1$
		allReferenceNames.add("creator"); //$NON-NLS-1$
		allReferenceNames.add("changeSet"); //$NON-NLS-1$
		allReferenceNames.add("subconfigurations"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("parent".equals(name)) //$NON-NLS-1$
			return this.parent();
		if ("dependents".equals(name)) //$NON-NLS-1$
			return this.dependents();
		if ("component".equals(name)) //$NON-NLS-1$
			return this.component();
		if ("creator".equals(name)) //$NON-NLS-1$
			return this.creator();
		if ("changeSet".equals(name)) //$NON-NLS-1$
			return this.changeSet();
		if ("subconfigurations".equals(name)) //$NON-NLS-1$
			return this.subconfigurations();
		return super.getReference(name);
	}
}
