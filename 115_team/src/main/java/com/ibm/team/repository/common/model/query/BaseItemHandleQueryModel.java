package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.impl.ItemHandleQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>ItemHandle</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseItemHandleQueryModel {
	public IUUIDField itemId();
	public IUUIDField stateId();
	/** Returns the condition that the item reached here is the one the parameter names. @generated NOT */
	public IPredicate _eq(IItemHandleInputArg item);
	/** Returns the condition that the item reached here is the given one. @generated NOT */
	public IPredicate _eq(IItemHandle item);
	/** Returns the condition that the item reached here is not the one the parameter names. @generated NOT */
	public IPredicate _notEq(IItemHandleInputArg item);
	/** Returns the condition that the item reached here is not the given one. @generated NOT */
	public IPredicate _notEq(IItemHandle item);
	/** Returns the condition that the item reached here is one of those the parameters name. @generated NOT */
	public IPredicate _in(IItemHandleInputArg[] items);
	/** Returns the condition that the reference leading here holds nothing. @generated NOT */
	public IPredicate _isNull();
	/** Returns the condition that the item reached here is of the type the parameter names. @generated NOT */
	public IPredicate _isTypeOf(IItemTypeInputArg type);
	/** Returns the condition that the item reached here is of the given type. @generated NOT */
	public IPredicate _isTypeOf(IItemType type);
	/** Returns the condition that the collection leading here holds the item the parameter names. @generated NOT */
	public IPredicate _contains(IItemHandleInputArg item);
	/** Returns the condition that the collection leading here holds the given item. @generated NOT */
	public IPredicate _contains(IItemHandle item);
	/** Returns the condition that the collection leading here is empty. @generated NOT */
	public IPredicate _isEmpty();
	/**
	 * Returns the condition that some item of the sub-query's model, meeting the filter, has the
	 * value of the second field equal to the value of the first.
	 * @generated NOT
	 */
	public IPredicate _exists(IItemQueryModel subquery, IField outerField, IField innerField, IPredicate filter);

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ItemHandleQueryModel extends BaseItemHandleQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyItemHandleQueryModel extends BaseItemHandleQueryModel, IManyItemQueryModel {
	}
}
