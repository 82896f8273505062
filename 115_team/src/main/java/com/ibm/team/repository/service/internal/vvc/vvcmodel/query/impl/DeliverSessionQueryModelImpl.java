package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseDeliverSessionQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DeliverSession</b></em>'.
 * @generated
 */
public class DeliverSessionQueryModelImpl extends SimpleItemQueryModelImpl implements BaseDeliverSessionQueryModel.ManyDeliverSessionQueryModel, BaseDeliverSessionQueryModel.DeliverSessionQueryModel, IBaseDeliverSessionQueryModel.IManyDeliverSessionQueryModel, IBaseDeliverSessionQueryModel.IDeliverSessionQueryModel {

	private EnumField state;
	private ConfigurationQueryModelImpl source;
	private ChangeSetQueryModelImpl selectedChangeSets;
	private ConfigurationQueryModelImpl target;
	private DateTimeField creationTime;
	private ContributorQueryModelImpl creator;
	private EnumField type;
	private StringField changeId;
	private StringField title;
	private ChangeSetQueryModelImpl targetChangeSet;

	/**
	 * @generated
	 */
	public DeliverSessionQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("DeliverSession", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public EnumField state() {
		return this.state;
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl source() {
		synchronized (this) {
			if (source == null) {
				this.source = new ConfigurationQueryModelImpl(this._implementation, "source"); //$NON-NLS-1$
			}
			return this.source;
		}
	}

	/**
	 * @generated
	 */
	public ChangeSetQueryModelImpl selectedChangeSets() {
		synchronized (this) {
			if (selectedChangeSets == null) {
				this.selectedChangeSets = new ChangeSetQueryModelImpl(this._implementation, "selectedChangeSets"); //$NON-NLS-1$
				getImplementation(this.selectedChangeSets).setSingleValueRef(false);
			}
			return this.selectedChangeSets;
		}
	}

	/**
	 * @generated
	 */
	public ConfigurationQueryModelImpl target() {
		synchronized (this) {
			if (target == null) {
				this.target = new ConfigurationQueryModelImpl(this._implementation, "target"); //$NON-NLS-1$
			}
			return this.target;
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
	public EnumField type() {
		return this.type;
	}

	/**
	 * @generated
	 */
	public StringField changeId() {
		return this.changeId;
	}

	/**
	 * @generated
	 */
	public StringField title() {
		return this.title;
	}

	/**
	 * @generated
	 */
	public ChangeSetQueryModelImpl targetChangeSet() {
		synchronized (this) {
			if (targetChangeSet == null) {
				this.targetChangeSet = new ChangeSetQueryModelImpl(this._implementation, "targetChangeSet"); //$NON-NLS-1$
			}
			return this.targetChangeSet;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.state = new EnumField(_implementation, "state"); //$NON-NLS-1$
		allFieldNames.add("state"); //$NON-NLS-1$
		allFields.put("state", this.state); //$NON-NLS-1$
		allReferenceNames.add("source"); //$NON-NLS-1$
		allReferenceNames.add("selectedChangeSets"); //$NON-NLS-1$
		allReferenceNames.add("target"); //$NON-NLS-1$
		this.creationTime = new DateTimeField(_implementation, "creationTime"); //$NON-NLS-1$
		allFieldNames.add("creationTime"); //$NON-NLS-1$
		allFields.put("creationTime", this.creationTime); //$NON-NLS-1$
		allReferenceNames.add("creator"); //$NON-NLS-1$
		this.type = new EnumField(_implementation, "type"); //$NON-NLS-1$
		allFieldNames.add("type"); //$NON-NLS-1$
		allFields.put("type", this.type); //$NON-NLS-1$
		this.changeId = new StringField(_implementation, "changeId"); //$NON-NLS-1$
		allFieldNames.add("changeId"); //$NON-NLS-1$
		allFields.put("changeId", this.changeId); //$NON-NLS-1$
		this.title = new StringField(_implementation, "title"); //$NON-NLS-1$
		allFieldNames.add("title"); //$NON-NLS-1$
		allFields.put("title", this.title); //$NON-NLS-1$
		allReferenceNames.add("targetChangeSet"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("source".equals(name)) //$NON-NLS-1$
			return this.source();
		if ("selectedChangeSets".equals(name)) //$NON-NLS-1$
			return this.selectedChangeSets();
		if ("target".equals(name)) //$NON-NLS-1$
			return this.target();
		if ("creator".equals(name)) //$NON-NLS-1$
			return this.creator();
		if ("targetChangeSet".equals(name)) //$NON-NLS-1$
			return this.targetChangeSet();
		return super.getReference(name);
	}
}
