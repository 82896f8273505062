package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ComparisonOperator;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.FilterElement;
import com.ibm.team.repository.common.internal.queryast.IsEmpty;
import com.ibm.team.repository.common.internal.queryast.IsMemberOf;
import com.ibm.team.repository.common.internal.queryast.IsTypeOf;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.AstBuilder;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.QueryPaths;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ItemHandle</b></em>'.
 * @generated
 */
public class ItemHandleQueryModelImpl extends AbstractQueryPathModel implements BaseItemHandleQueryModel.ManyItemHandleQueryModel, BaseItemHandleQueryModel.ItemHandleQueryModel {

	private UUIDField itemId;
	private UUIDField stateId;

	/**
	 * @generated
	 */
	public ItemHandleQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField itemId() {
		return this.itemId;
	}

	/**
	 * @generated
	 */
	public UUIDField stateId() {
		return this.stateId;
	}

	/**
	 * The path to the item id of the item reached here.
	 * @generated NOT
	 */
	private FeaturePath itemIdPath() {
		FeaturePath p = QueryPaths.toFeaturePath(this, ElementType.UUID_LITERAL);
		p.setPath(p.hasPath() ? p.getPath() + ".itemId" : "itemId"); //$NON-NLS-1$ //$NON-NLS-2$
		return p;
	}

	/** @generated NOT */
	public IPredicate _eq(IItemHandleInputArg item) {
		return AstBuilder.compare(itemIdPath(), ComparisonOperator.EQUALS_LITERAL, item);
	}

	/** @generated NOT */
	public IPredicate _eq(IItemHandle item) {
		return AstBuilder.compare(itemIdPath(), ComparisonOperator.EQUALS_LITERAL, item.getItemId());
	}

	/** @generated NOT */
	public IPredicate _notEq(IItemHandleInputArg item) {
		return AstBuilder.compare(itemIdPath(), ComparisonOperator.NOT_EQUALS_LITERAL, item);
	}

	/** @generated NOT */
	public IPredicate _notEq(IItemHandle item) {
		return AstBuilder.compare(itemIdPath(), ComparisonOperator.NOT_EQUALS_LITERAL, item.getItemId());
	}

	/** @generated NOT */
	public IPredicate _in(IItemHandleInputArg[] items) {
		return AstBuilder.in(itemIdPath(), items);
	}

	/** @generated NOT */
	public IPredicate _isTypeOf(IItemTypeInputArg type) {
		IsTypeOf p = QueryastFactory.eINSTANCE.createIsTypeOf();
		p.setFeature(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
		p.setType((FilterElement)AstBuilder.element(type));
		return p;
	}

	/** @generated NOT */
	public IPredicate _isTypeOf(IItemType type) {
		IsTypeOf p = QueryastFactory.eINSTANCE.createIsTypeOf();
		p.setFeature(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
		Literal l = QueryastFactory.eINSTANCE.createLiteral();
		l.setKind(ElementType.ITEM_TYPE_LITERAL);
		l.setStringValue(type.getNamespaceURI() + '#' + type.getName());
		p.setType(l);
		return p;
	}

	/** @generated NOT */
	public IPredicate _contains(IItemHandleInputArg item) {
		IsMemberOf p = QueryastFactory.eINSTANCE.createIsMemberOf();
		p.setCollectionPath(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
		p.setElementPath(AstBuilder.element(item));
		return p;
	}

	/** @generated NOT */
	public IPredicate _contains(IItemHandle item) {
		IsMemberOf p = QueryastFactory.eINSTANCE.createIsMemberOf();
		p.setCollectionPath(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
		p.setElementPath(AstBuilder.literal(item.getItemId()));
		return p;
	}

	/** @generated NOT */
	public IPredicate _isEmpty() {
		IsEmpty p = QueryastFactory.eINSTANCE.createIsEmpty();
		p.setFeature(QueryPaths.toFeaturePath(this, ElementType.ITEM_HANDLE_LITERAL));
		return p;
	}

	/** @generated NOT */
	public IPredicate _exists(IItemQueryModel subquery, IField outerField, IField innerField, IPredicate filter) {
		AbstractQueryPathModel sub = (AbstractQueryPathModel)subquery;
		Exists p = QueryastFactory.eINSTANCE.createExists();
		p.setSubqueryRootItemType(sub.getPathRootItemType());
		p.setLhsPath((FeaturePath)AstBuilder.element(outerField));
		p.setRhsPath((FeaturePath)AstBuilder.element(innerField));
		if (filter != null) p.setSubqueryFilter((Predicate)AstBuilder.element(filter));
		return p;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.itemId = new UUIDField(_implementation, "itemId"); //$NON-NLS-1$
		allFieldNames.add("itemId"); //$NON-NLS-1$
		allFields.put("itemId", this.itemId); //$NON-NLS-1$
		this.stateId = new UUIDField(_implementation, "stateId"); //$NON-NLS-1$
		allFieldNames.add("stateId"); //$NON-NLS-1$
		allFields.put("stateId", this.stateId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
