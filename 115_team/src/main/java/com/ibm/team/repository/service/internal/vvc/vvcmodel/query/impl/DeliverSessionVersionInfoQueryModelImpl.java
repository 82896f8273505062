/*
 * Query-path model for deliver-session version info items. concept, version, accepted, rejected
 * and merged are created eagerly in initProperties. The deliverSession reference is built on first
 * access under the instance lock. getReference uses the reference name recorded in initProperties
 * to resolve the lazily built child.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliverSessionVersionInfoQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseDeliverSessionVersionInfoQueryModel;

import java.util.List;
import java.util.Map;

public class DeliverSessionVersionInfoQueryModelImpl extends SimpleItemQueryModelImpl implements BaseDeliverSessionVersionInfoQueryModel.ManyDeliverSessionVersionInfoQueryModel, BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel, IBaseDeliverSessionVersionInfoQueryModel.IManyDeliverSessionVersionInfoQueryModel, IBaseDeliverSessionVersionInfoQueryModel.IDeliverSessionVersionInfoQueryModel{

	private DeliverSessionQueryModelImpl deliverSession;
	private StringField concept;
	private StringField version;
	private BooleanField accepted;
	private BooleanField rejected;
	private BooleanField merged;
	
	/**
	 * Sets the item type and namespace on the path implementation, which marks this model as
	 * querying DeliverSessionVersionInfo items.
	 */
	public DeliverSessionVersionInfoQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("DeliverSessionVersionInfo", "com.ibm.team.vvc");
	}
	
	/**
	 * The child model is rooted at this model's path under "deliverSession". The synchronized
	 * block keeps two threads from creating separate children.
	 */
	public DeliverSessionQueryModelImpl deliverSession() {
		synchronized (this) {
			if (deliverSession == null) {
				this.deliverSession = new DeliverSessionQueryModelImpl(this._implementation, "deliverSession");
			}
			return this.deliverSession;
		}
	}
	
	public StringField concept() {
		return this.concept;
	}
	
	public StringField version() {
		return this.version;
	}
	
	public BooleanField accepted() {
		return this.accepted;
	}
	
	public BooleanField rejected() {
		return this.rejected;
	}
	
	public BooleanField merged() {
		return this.merged;
	}
	

	/**
	 * Only the reference name "deliverSession" is recorded here. The five scalar fields are
	 * created, listed by name, and mapped by name to their field objects.
	 */
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
	{
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("deliverSession");
		this.concept = new StringField(_implementation, "concept");
		allFieldNames.add("concept");
		allFields.put("concept", this.concept);
		this.version = new StringField(_implementation, "version");
		allFieldNames.add("version");
		allFields.put("version", this.version);
		this.accepted = new BooleanField(_implementation, "accepted");
		allFieldNames.add("accepted");
		allFields.put("accepted", this.accepted);
		this.rejected = new BooleanField(_implementation, "rejected");
		allFieldNames.add("rejected");
		allFields.put("rejected", this.rejected);
		this.merged = new BooleanField(_implementation, "merged");
		allFieldNames.add("merged");
		allFields.put("merged", this.merged);
	}
	
	/**
	 * "deliverSession" creates the child on the first lookup; any other name goes to the
	 * superclass.
	 */
	protected AbstractQueryPathModel getReference(String name)
	{
		if ("deliverSession".equals(name))
			return this.deliverSession();
		return super.getReference(name);
	}	


}
