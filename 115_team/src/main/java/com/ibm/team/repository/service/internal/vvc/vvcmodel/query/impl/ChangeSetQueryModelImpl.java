/*
 * Query-path model for change set items. Scalar fields (id, state, name, userCreated,
 * creationTime, dependenciesComputed) are created eagerly in initProperties and returned as they
 * are. References to other item models (parentStream, dependents, mergedFrom, creator) are built
 * lazily on first access under the instance lock. initProperties records each field and reference
 * name in the lists and map it is given. getReference resolves a reference name to the lazily
 * built child model and falls back to the superclass for unknown names.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseChangeSetQueryModel;

import java.util.List;
import java.util.Map;

public class ChangeSetQueryModelImpl extends SimpleItemQueryModelImpl implements BaseChangeSetQueryModel.ManyChangeSetQueryModel, BaseChangeSetQueryModel.ChangeSetQueryModel, IBaseChangeSetQueryModel.IManyChangeSetQueryModel, IBaseChangeSetQueryModel.IChangeSetQueryModel{

	/**
	 * Field-backed members stay null until initProperties assigns them, so their getters return
	 * null before that point.
	 */
	private StringField id;
	private EnumField state;
	private StringField name;
	private ConfigurationQueryModelImpl parentStream;
	private ChangeSetQueryModelImpl dependents;
	private ChangeSetQueryModelImpl mergedFrom;
	private BooleanField userCreated;
	private DateTimeField creationTime;
	private ContributorQueryModelImpl creator;
	private BooleanField dependenciesComputed;
	/**
	 * Tags the underlying path with the item type name and its namespace, so queries built from
	 * this model target change sets.
	 */
	public ChangeSetQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("ChangeSet", "com.ibm.team.vvc");
	}
	
	public StringField id() {
		return this.id;
	}
	
	public EnumField state() {
		return this.state;
	}
	
	public StringField name() {
		return this.name;
	}
	
	/**
	 * The lock makes concurrent first calls share one child model. Each child is rooted at this
	 * model's _implementation under the reference name, which extends the query path.
	 */
	public ConfigurationQueryModelImpl parentStream() {
		synchronized (this) {
			if (parentStream == null) {
				this.parentStream = new ConfigurationQueryModelImpl(this._implementation, "parentStream");
			}
			return this.parentStream;
		}
	}
	
	public ChangeSetQueryModelImpl dependents() {
		synchronized (this) {
			if (dependents == null) {
				this.dependents = new ChangeSetQueryModelImpl(this._implementation, "dependents");
				// Marks the reference as multi-valued, so a change set can have many dependents
				// rather than one.
				getImplementation(this.dependents).setSingleValueRef(false);
			}
			return this.dependents;
		}
	}
	
	public ChangeSetQueryModelImpl mergedFrom() {
		synchronized (this) {
			if (mergedFrom == null) {
				this.mergedFrom = new ChangeSetQueryModelImpl(this._implementation, "mergedFrom");
				// mergedFrom is multi-valued in the same way as dependents.
				getImplementation(this.mergedFrom).setSingleValueRef(false);
			}
			return this.mergedFrom;
		}
	}
	
	public BooleanField userCreated() {
		return this.userCreated;
	}
	
	public DateTimeField creationTime() {
		return this.creationTime;
	}
	
	public ContributorQueryModelImpl creator() {
		synchronized (this) {
			if (creator == null) {
				this.creator = new ContributorQueryModelImpl(this._implementation, "creator");
			}
			return this.creator;
		}
	}
	
	public BooleanField dependenciesComputed() {
		return this.dependenciesComputed;
	}
	

	/**
	 * Calls super first so inherited properties are registered before this type's own. Scalar
	 * fields go into allFieldNames and allFields; references go only into allReferenceNames,
	 * because their models are created later on demand.
	 */
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
	{
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		
		this.id = new StringField(_implementation, "id");
		allFieldNames.add("id");
		allFields.put("id", this.id);
		this.state = new EnumField(_implementation, "state");
		allFieldNames.add("state");
		allFields.put("state", this.state);
		this.name = new StringField(_implementation, "name");
		allFieldNames.add("name");
		allFields.put("name", this.name);
		// Only the names are recorded here; the objects come from the lazy getters when
		// getReference asks for them.
		allReferenceNames.add("parentStream");
		allReferenceNames.add("dependents");
		allReferenceNames.add("mergedFrom");
		this.userCreated = new BooleanField(_implementation, "userCreated");
		allFieldNames.add("userCreated");
		allFields.put("userCreated", this.userCreated);
		this.creationTime = new DateTimeField(_implementation, "creationTime");
		allFieldNames.add("creationTime");
		allFields.put("creationTime", this.creationTime);
		allReferenceNames.add("creator");
		this.dependenciesComputed = new BooleanField(_implementation, "dependenciesComputed");
		allFieldNames.add("dependenciesComputed");
		allFields.put("dependenciesComputed", this.dependenciesComputed);
	}
	
	/**
	 * Maps a reference name to its lazy getter, which creates the child on the first lookup. For
	 * example, "creator" returns the same ContributorQueryModelImpl on every call. Any other name
	 * is passed to the superclass.
	 */
	protected AbstractQueryPathModel getReference(String inputName)
	{
		if ("parentStream".equals(inputName))
			return this.parentStream();
		if ("dependents".equals(inputName))
			return this.dependents();
		if ("mergedFrom".equals(inputName))
			return this.mergedFrom();
		if ("creator".equals(inputName))
			return this.creator();
		return super.getReference(inputName);
	}	


}
