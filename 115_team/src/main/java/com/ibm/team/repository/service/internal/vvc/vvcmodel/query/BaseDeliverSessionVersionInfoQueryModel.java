/*
 * Defines the query surface for deliver-session version info items: a reference to the owning
 * deliver session, two string fields, and three boolean flags (accepted, rejected, merged). The
 * nested interfaces split the model into a single-valued form and a many-valued form. ROOT is the
 * starting point for queries and is built from the implementation class.
 */
package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.DeliverSessionVersionInfoQueryModelImpl;

public interface BaseDeliverSessionVersionInfoQueryModel extends BaseSimpleItemQueryModel {
	public BaseDeliverSessionQueryModel.DeliverSessionQueryModel deliverSession();
	public IStringField concept();
	public IStringField version();
	public IBooleanField accepted();
	public IBooleanField rejected();
	public IBooleanField merged();
	
	public interface DeliverSessionVersionInfoQueryModel extends BaseDeliverSessionVersionInfoQueryModel, ISingleItemQueryModel {
		/**
		 * Passing a null extent and a null field name makes this model the top of a query path,
		 * not a reference reached from another model.
		 */
		BaseDeliverSessionVersionInfoQueryModel.DeliverSessionVersionInfoQueryModel ROOT = new DeliverSessionVersionInfoQueryModelImpl(null, null);
	}
	
	public interface ManyDeliverSessionVersionInfoQueryModel extends BaseDeliverSessionVersionInfoQueryModel, IManyItemQueryModel {}
}
