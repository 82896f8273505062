package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AggregateFunctionType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension;
import com.ibm.team.repository.common.internal.queryast.Count;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.InListStateExtension;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.IsEmpty;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.IsNullStateExtension;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.KeyExists;
import com.ibm.team.repository.common.internal.queryast.LikeStateExtension;
import com.ibm.team.repository.common.internal.queryast.OrderBy;
import com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.SelectionElement;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.AstBuilder;
import com.ibm.team.repository.common.internal.querypath.DynamicQueryModel;
import com.ibm.team.repository.common.internal.querypath.QueryPaths;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQuery.RedactionRule;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>AstQuery</b></em>'.
 * @generated
 */
public class AstQueryImpl extends EObjectImpl implements AstQuery {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.AST_QUERY.getFeatureID(QueryastPackage.Literals.AST_QUERY__ROOT_ITEM_TYPE) - 0;

	/**
	 * The default value of the '{@link #getRootItemType() <em>RootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IItemType ROOT_ITEM_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRootItemType() <em>RootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IItemType rootItemType = ROOT_ITEM_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the RootItemType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ROOT_ITEM_TYPE_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getRootName() <em>RootName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String ROOT_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRootName() <em>RootName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String rootName = ROOT_NAME_EDEFAULT;

	/**
	 * The flag representing whether the RootName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ROOT_NAME_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getReturnItemType() <em>ReturnItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IItemType RETURN_ITEM_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getReturnItemType() <em>ReturnItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IItemType returnItemType = RETURN_ITEM_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the ReturnItemType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RETURN_ITEM_TYPE_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getTargetPath() <em>TargetPath</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath targetPath;

	/**
	 * The flag representing whether the TargetPath reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TARGET_PATH_ESETFLAG = 1 << 3;

	/**
	 * The cached value of the '{@link #getFilter() <em>Filter</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Predicate filter;

	/**
	 * The flag representing whether the Filter reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FILTER_ESETFLAG = 1 << 4;

	/**
	 * The cached value of the '{@link #getSelectList() <em>SelectList</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList selectList;

	/**
	 * The cached value of the '{@link #getGroupBys() <em>GroupBys</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList groupBys;

	/**
	 * The cached value of the '{@link #getHaving() <em>Having</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Predicate having;

	/**
	 * The flag representing whether the Having reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int HAVING_ESETFLAG = 1 << 5;

	/**
	 * The cached value of the '{@link #getOrderBys() <em>OrderBys</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList orderBys;

	/**
	 * The cached value of the '{@link #getStateExtensionOrderBys() <em>StateExtensionOrderBys</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList stateExtensionOrderBys;

	/**
	 * The cached value of the '{@link #getInputArgs() <em>InputArgs</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList inputArgs;

	/**
	 * The default value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean DISTINCT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DISTINCT_EFLAG = 1 << 6;

	/**
	 * The flag representing whether the Distinct attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DISTINCT_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #getResultLimit() <em>ResultLimit</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int RESULT_LIMIT_EDEFAULT = -1;

	/**
	 * The cached value of the '{@link #getResultLimit() <em>ResultLimit</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int resultLimit = RESULT_LIMIT_EDEFAULT;

	/**
	 * The flag representing whether the ResultLimit attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RESULT_LIMIT_ESETFLAG = 1 << 8;

	/**
	 * The default value of the '{@link #getMaxQueryTime() <em>MaxQueryTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int MAX_QUERY_TIME_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getMaxQueryTime() <em>MaxQueryTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int maxQueryTime = MAX_QUERY_TIME_EDEFAULT;

	/**
	 * The flag representing whether the MaxQueryTime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MAX_QUERY_TIME_ESETFLAG = 1 << 9;

	/**
	 * The default value of the '{@link #getQueryAgainstAllStreams() <em>QueryAgainstAllStreams</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Boolean QUERY_AGAINST_ALL_STREAMS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getQueryAgainstAllStreams() <em>QueryAgainstAllStreams</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Boolean queryAgainstAllStreams = QUERY_AGAINST_ALL_STREAMS_EDEFAULT;

	/**
	 * The flag representing whether the QueryAgainstAllStreams attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int QUERY_AGAINST_ALL_STREAMS_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getReturnTypes() <em>ReturnTypes</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int[] RETURN_TYPES_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getReturnTypes() <em>ReturnTypes</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int[] returnTypes = RETURN_TYPES_EDEFAULT;

	/**
	 * The flag representing whether the ReturnTypes attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RETURN_TYPES_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #isAllStreamsAndBaselines() <em>AllStreamsAndBaselines</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ALL_STREAMS_AND_BASELINES_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isAllStreamsAndBaselines() <em>AllStreamsAndBaselines</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int ALL_STREAMS_AND_BASELINES_EFLAG = 1 << 12;

	/**
	 * The flag representing whether the AllStreamsAndBaselines attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ALL_STREAMS_AND_BASELINES_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getRedaction() <em>Redaction</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final RedactionRule REDACTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRedaction() <em>Redaction</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected RedactionRule redaction = REDACTION_EDEFAULT;

	/**
	 * The flag representing whether the Redaction attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REDACTION_ESETFLAG = 1 << 14;

	/**
	 * @generated
	 */
	protected AstQueryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.AST_QUERY;
	}

	/**
	 * @generated
	 */
	public IItemType getRootItemType() {
		return rootItemType;
	}

	/**
	 * @generated
	 */
	public void setRootItemType(IItemType newRootItemType) {
		IItemType oldRootItemType = rootItemType;
		rootItemType = newRootItemType;
		boolean oldRootItemTypeESet = (ALL_FLAGS & ROOT_ITEM_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldRootItemType, rootItemType, !oldRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetRootItemType() {
		IItemType oldRootItemType = rootItemType;
		boolean oldRootItemTypeESet = (ALL_FLAGS & ROOT_ITEM_TYPE_ESETFLAG) != 0;
		rootItemType = ROOT_ITEM_TYPE_EDEFAULT;
		ALL_FLAGS &= ~ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldRootItemType, ROOT_ITEM_TYPE_EDEFAULT, oldRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRootItemType() {
		return (ALL_FLAGS & ROOT_ITEM_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getRootName() {
		return rootName;
	}

	/**
	 * @generated
	 */
	public void setRootName(String newRootName) {
		String oldRootName = rootName;
		rootName = newRootName;
		boolean oldRootNameESet = (ALL_FLAGS & ROOT_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= ROOT_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldRootName, rootName, !oldRootNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetRootName() {
		String oldRootName = rootName;
		boolean oldRootNameESet = (ALL_FLAGS & ROOT_NAME_ESETFLAG) != 0;
		rootName = ROOT_NAME_EDEFAULT;
		ALL_FLAGS &= ~ROOT_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldRootName, ROOT_NAME_EDEFAULT, oldRootNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRootName() {
		return (ALL_FLAGS & ROOT_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IItemType getReturnItemType() {
		return returnItemType;
	}

	/**
	 * @generated
	 */
	public void setReturnItemType(IItemType newReturnItemType) {
		IItemType oldReturnItemType = returnItemType;
		returnItemType = newReturnItemType;
		boolean oldReturnItemTypeESet = (ALL_FLAGS & RETURN_ITEM_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= RETURN_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldReturnItemType, returnItemType, !oldReturnItemTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetReturnItemType() {
		IItemType oldReturnItemType = returnItemType;
		boolean oldReturnItemTypeESet = (ALL_FLAGS & RETURN_ITEM_TYPE_ESETFLAG) != 0;
		returnItemType = RETURN_ITEM_TYPE_EDEFAULT;
		ALL_FLAGS &= ~RETURN_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldReturnItemType, RETURN_ITEM_TYPE_EDEFAULT, oldReturnItemTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetReturnItemType() {
		return (ALL_FLAGS & RETURN_ITEM_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public FeaturePath getTargetPath() {
		return targetPath;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetTargetPath(FeaturePath newTargetPath, NotificationChain msgs) {
		FeaturePath oldTargetPath = targetPath;
		targetPath = newTargetPath;
		boolean oldTargetPathESet = (ALL_FLAGS & TARGET_PATH_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldTargetPath, newTargetPath, !oldTargetPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setTargetPath(FeaturePath newTargetPath) {
		if (newTargetPath != targetPath) {
			NotificationChain msgs = null;
			if (targetPath != null)
				msgs = ((InternalEObject)targetPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			if (newTargetPath != null)
				msgs = ((InternalEObject)newTargetPath).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetTargetPath(newTargetPath, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTargetPathESet = (ALL_FLAGS & TARGET_PATH_ESETFLAG) != 0;
			ALL_FLAGS |= TARGET_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newTargetPath, newTargetPath, !oldTargetPathESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetTargetPath(NotificationChain msgs) {
		FeaturePath oldTargetPath = targetPath;
		targetPath = null;
		boolean oldTargetPathESet = (ALL_FLAGS & TARGET_PATH_ESETFLAG) != 0;
		ALL_FLAGS &= ~TARGET_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldTargetPath, null, oldTargetPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetTargetPath() {
		if (targetPath != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)targetPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetTargetPath(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldTargetPathESet = (ALL_FLAGS & TARGET_PATH_ESETFLAG) != 0;
			ALL_FLAGS &= ~TARGET_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, null, null, oldTargetPathESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetTargetPath() {
		return (ALL_FLAGS & TARGET_PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Predicate getFilter() {
		return filter;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetFilter(Predicate newFilter, NotificationChain msgs) {
		Predicate oldFilter = filter;
		filter = newFilter;
		boolean oldFilterESet = (ALL_FLAGS & FILTER_ESETFLAG) != 0;
		ALL_FLAGS |= FILTER_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldFilter, newFilter, !oldFilterESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setFilter(Predicate newFilter) {
		if (newFilter != filter) {
			NotificationChain msgs = null;
			if (filter != null)
				msgs = ((InternalEObject)filter).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			if (newFilter != null)
				msgs = ((InternalEObject)newFilter).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetFilter(newFilter, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFilterESet = (ALL_FLAGS & FILTER_ESETFLAG) != 0;
			ALL_FLAGS |= FILTER_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, newFilter, newFilter, !oldFilterESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetFilter(NotificationChain msgs) {
		Predicate oldFilter = filter;
		filter = null;
		boolean oldFilterESet = (ALL_FLAGS & FILTER_ESETFLAG) != 0;
		ALL_FLAGS &= ~FILTER_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldFilter, null, oldFilterESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetFilter() {
		if (filter != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)filter).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetFilter(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFilterESet = (ALL_FLAGS & FILTER_ESETFLAG) != 0;
			ALL_FLAGS &= ~FILTER_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, null, null, oldFilterESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetFilter() {
		return (ALL_FLAGS & FILTER_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getSelectList() {
		if (selectList == null) {
			selectList = new EObjectContainmentEList.Unsettable(SelectionElement.class, this, 5 + EOFFSET_CORRECTION);
		}
		return selectList;
	}

	/**
	 * @generated
	 */
	public void unsetSelectList() {
		if (selectList != null) ((InternalEList.Unsettable)selectList).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetSelectList() {
		return selectList != null && ((InternalEList.Unsettable)selectList).isSet();
	}

	/**
	 * @generated
	 */
	public List getGroupBys() {
		if (groupBys == null) {
			groupBys = new EObjectContainmentEList.Unsettable(QueryDataElement.class, this, 6 + EOFFSET_CORRECTION);
		}
		return groupBys;
	}

	/**
	 * @generated
	 */
	public void unsetGroupBys() {
		if (groupBys != null) ((InternalEList.Unsettable)groupBys).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetGroupBys() {
		return groupBys != null && ((InternalEList.Unsettable)groupBys).isSet();
	}

	/**
	 * @generated
	 */
	public Predicate getHaving() {
		return having;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetHaving(Predicate newHaving, NotificationChain msgs) {
		Predicate oldHaving = having;
		having = newHaving;
		boolean oldHavingESet = (ALL_FLAGS & HAVING_ESETFLAG) != 0;
		ALL_FLAGS |= HAVING_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldHaving, newHaving, !oldHavingESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setHaving(Predicate newHaving) {
		if (newHaving != having) {
			NotificationChain msgs = null;
			if (having != null)
				msgs = ((InternalEObject)having).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (7 + EOFFSET_CORRECTION), null, msgs);
			if (newHaving != null)
				msgs = ((InternalEObject)newHaving).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (7 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetHaving(newHaving, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldHavingESet = (ALL_FLAGS & HAVING_ESETFLAG) != 0;
			ALL_FLAGS |= HAVING_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, newHaving, newHaving, !oldHavingESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetHaving(NotificationChain msgs) {
		Predicate oldHaving = having;
		having = null;
		boolean oldHavingESet = (ALL_FLAGS & HAVING_ESETFLAG) != 0;
		ALL_FLAGS &= ~HAVING_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldHaving, null, oldHavingESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetHaving() {
		if (having != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)having).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (7 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetHaving(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldHavingESet = (ALL_FLAGS & HAVING_ESETFLAG) != 0;
			ALL_FLAGS &= ~HAVING_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, null, null, oldHavingESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetHaving() {
		return (ALL_FLAGS & HAVING_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getOrderBys() {
		if (orderBys == null) {
			orderBys = new EObjectContainmentEList.Unsettable(OrderBy.class, this, 8 + EOFFSET_CORRECTION);
		}
		return orderBys;
	}

	/**
	 * @generated
	 */
	public void unsetOrderBys() {
		if (orderBys != null) ((InternalEList.Unsettable)orderBys).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetOrderBys() {
		return orderBys != null && ((InternalEList.Unsettable)orderBys).isSet();
	}

	/**
	 * @generated
	 */
	public List getStateExtensionOrderBys() {
		if (stateExtensionOrderBys == null) {
			stateExtensionOrderBys = new EObjectContainmentEList.Unsettable(OrderByStateExtensions.class, this, 9 + EOFFSET_CORRECTION);
		}
		return stateExtensionOrderBys;
	}

	/**
	 * @generated
	 */
	public void unsetStateExtensionOrderBys() {
		if (stateExtensionOrderBys != null) ((InternalEList.Unsettable)stateExtensionOrderBys).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetStateExtensionOrderBys() {
		return stateExtensionOrderBys != null && ((InternalEList.Unsettable)stateExtensionOrderBys).isSet();
	}

	/**
	 * @generated
	 */
	public List getInputArgs() {
		if (inputArgs == null) {
			inputArgs = new EObjectResolvingEList.Unsettable(InputArg.class, this, 10 + EOFFSET_CORRECTION);
		}
		return inputArgs;
	}

	/**
	 * @generated
	 */
	public void unsetInputArgs() {
		if (inputArgs != null) ((InternalEList.Unsettable)inputArgs).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetInputArgs() {
		return inputArgs != null && ((InternalEList.Unsettable)inputArgs).isSet();
	}

	/**
	 * @generated
	 */
	public boolean isDistinct() {
		return (ALL_FLAGS & DISTINCT_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setDistinct(boolean newDistinct) {
		boolean oldDistinct = (ALL_FLAGS & DISTINCT_EFLAG) != 0;
		if (newDistinct) ALL_FLAGS |= DISTINCT_EFLAG; else ALL_FLAGS &= ~DISTINCT_EFLAG;
		boolean oldDistinctESet = (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
		ALL_FLAGS |= DISTINCT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11 + EOFFSET_CORRECTION, oldDistinct, newDistinct, !oldDistinctESet));
	}

	/**
	 * @generated
	 */
	public void unsetDistinct() {
		boolean oldDistinct = (ALL_FLAGS & DISTINCT_EFLAG) != 0;
		boolean oldDistinctESet = (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
		if (DISTINCT_EDEFAULT) ALL_FLAGS |= DISTINCT_EFLAG; else ALL_FLAGS &= ~DISTINCT_EFLAG;
		ALL_FLAGS &= ~DISTINCT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 11 + EOFFSET_CORRECTION, oldDistinct, DISTINCT_EDEFAULT, oldDistinctESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDistinct() {
		return (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getResultLimit() {
		return resultLimit;
	}

	/**
	 * @generated
	 */
	public void setResultLimit(int newResultLimit) {
		int oldResultLimit = resultLimit;
		resultLimit = newResultLimit;
		boolean oldResultLimitESet = (ALL_FLAGS & RESULT_LIMIT_ESETFLAG) != 0;
		ALL_FLAGS |= RESULT_LIMIT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12 + EOFFSET_CORRECTION, oldResultLimit, resultLimit, !oldResultLimitESet));
	}

	/**
	 * @generated
	 */
	public void unsetResultLimit() {
		int oldResultLimit = resultLimit;
		boolean oldResultLimitESet = (ALL_FLAGS & RESULT_LIMIT_ESETFLAG) != 0;
		resultLimit = RESULT_LIMIT_EDEFAULT;
		ALL_FLAGS &= ~RESULT_LIMIT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 12 + EOFFSET_CORRECTION, oldResultLimit, RESULT_LIMIT_EDEFAULT, oldResultLimitESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetResultLimit() {
		return (ALL_FLAGS & RESULT_LIMIT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int getMaxQueryTime() {
		return maxQueryTime;
	}

	/**
	 * @generated
	 */
	public void setMaxQueryTime(int newMaxQueryTime) {
		int oldMaxQueryTime = maxQueryTime;
		maxQueryTime = newMaxQueryTime;
		boolean oldMaxQueryTimeESet = (ALL_FLAGS & MAX_QUERY_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= MAX_QUERY_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13 + EOFFSET_CORRECTION, oldMaxQueryTime, maxQueryTime, !oldMaxQueryTimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetMaxQueryTime() {
		int oldMaxQueryTime = maxQueryTime;
		boolean oldMaxQueryTimeESet = (ALL_FLAGS & MAX_QUERY_TIME_ESETFLAG) != 0;
		maxQueryTime = MAX_QUERY_TIME_EDEFAULT;
		ALL_FLAGS &= ~MAX_QUERY_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 13 + EOFFSET_CORRECTION, oldMaxQueryTime, MAX_QUERY_TIME_EDEFAULT, oldMaxQueryTimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMaxQueryTime() {
		return (ALL_FLAGS & MAX_QUERY_TIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Boolean getQueryAgainstAllStreams() {
		return queryAgainstAllStreams;
	}

	/**
	 * @generated
	 */
	public void setQueryAgainstAllStreams(Boolean newQueryAgainstAllStreams) {
		Boolean oldQueryAgainstAllStreams = queryAgainstAllStreams;
		queryAgainstAllStreams = newQueryAgainstAllStreams;
		boolean oldQueryAgainstAllStreamsESet = (ALL_FLAGS & QUERY_AGAINST_ALL_STREAMS_ESETFLAG) != 0;
		ALL_FLAGS |= QUERY_AGAINST_ALL_STREAMS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14 + EOFFSET_CORRECTION, oldQueryAgainstAllStreams, queryAgainstAllStreams, !oldQueryAgainstAllStreamsESet));
	}

	/**
	 * @generated
	 */
	public void unsetQueryAgainstAllStreams() {
		Boolean oldQueryAgainstAllStreams = queryAgainstAllStreams;
		boolean oldQueryAgainstAllStreamsESet = (ALL_FLAGS & QUERY_AGAINST_ALL_STREAMS_ESETFLAG) != 0;
		queryAgainstAllStreams = QUERY_AGAINST_ALL_STREAMS_EDEFAULT;
		ALL_FLAGS &= ~QUERY_AGAINST_ALL_STREAMS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 14 + EOFFSET_CORRECTION, oldQueryAgainstAllStreams, QUERY_AGAINST_ALL_STREAMS_EDEFAULT, oldQueryAgainstAllStreamsESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetQueryAgainstAllStreams() {
		return (ALL_FLAGS & QUERY_AGAINST_ALL_STREAMS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public int[] getReturnTypes() {
		return returnTypes;
	}

	/**
	 * @generated
	 */
	public void setReturnTypes(int[] newReturnTypes) {
		int[] oldReturnTypes = returnTypes;
		returnTypes = newReturnTypes;
		boolean oldReturnTypesESet = (ALL_FLAGS & RETURN_TYPES_ESETFLAG) != 0;
		ALL_FLAGS |= RETURN_TYPES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15 + EOFFSET_CORRECTION, oldReturnTypes, returnTypes, !oldReturnTypesESet));
	}

	/**
	 * @generated
	 */
	public void unsetReturnTypes() {
		int[] oldReturnTypes = returnTypes;
		boolean oldReturnTypesESet = (ALL_FLAGS & RETURN_TYPES_ESETFLAG) != 0;
		returnTypes = RETURN_TYPES_EDEFAULT;
		ALL_FLAGS &= ~RETURN_TYPES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 15 + EOFFSET_CORRECTION, oldReturnTypes, RETURN_TYPES_EDEFAULT, oldReturnTypesESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetReturnTypes() {
		return (ALL_FLAGS & RETURN_TYPES_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isAllStreamsAndBaselines() {
		return (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setAllStreamsAndBaselines(boolean newAllStreamsAndBaselines) {
		boolean oldAllStreamsAndBaselines = (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_EFLAG) != 0;
		if (newAllStreamsAndBaselines) ALL_FLAGS |= ALL_STREAMS_AND_BASELINES_EFLAG; else ALL_FLAGS &= ~ALL_STREAMS_AND_BASELINES_EFLAG;
		boolean oldAllStreamsAndBaselinesESet = (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_ESETFLAG) != 0;
		ALL_FLAGS |= ALL_STREAMS_AND_BASELINES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16 + EOFFSET_CORRECTION, oldAllStreamsAndBaselines, newAllStreamsAndBaselines, !oldAllStreamsAndBaselinesESet));
	}

	/**
	 * @generated
	 */
	public void unsetAllStreamsAndBaselines() {
		boolean oldAllStreamsAndBaselines = (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_EFLAG) != 0;
		boolean oldAllStreamsAndBaselinesESet = (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_ESETFLAG) != 0;
		if (ALL_STREAMS_AND_BASELINES_EDEFAULT) ALL_FLAGS |= ALL_STREAMS_AND_BASELINES_EFLAG; else ALL_FLAGS &= ~ALL_STREAMS_AND_BASELINES_EFLAG;
		ALL_FLAGS &= ~ALL_STREAMS_AND_BASELINES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 16 + EOFFSET_CORRECTION, oldAllStreamsAndBaselines, ALL_STREAMS_AND_BASELINES_EDEFAULT, oldAllStreamsAndBaselinesESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAllStreamsAndBaselines() {
		return (ALL_FLAGS & ALL_STREAMS_AND_BASELINES_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public RedactionRule getRedaction() {
		return redaction;
	}

	/**
	 * @generated
	 */
	public void setRedaction(RedactionRule newRedaction) {
		RedactionRule oldRedaction = redaction;
		redaction = newRedaction;
		boolean oldRedactionESet = (ALL_FLAGS & REDACTION_ESETFLAG) != 0;
		ALL_FLAGS |= REDACTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldRedaction, redaction, !oldRedactionESet));
	}

	/**
	 * @generated
	 */
	public void unsetRedaction() {
		RedactionRule oldRedaction = redaction;
		boolean oldRedactionESet = (ALL_FLAGS & REDACTION_ESETFLAG) != 0;
		redaction = REDACTION_EDEFAULT;
		ALL_FLAGS &= ~REDACTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldRedaction, REDACTION_EDEFAULT, oldRedactionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRedaction() {
		return (ALL_FLAGS & REDACTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				return basicUnsetTargetPath(msgs);
			case 4:
				return basicUnsetFilter(msgs);
			case 5:
				return ((InternalEList)getSelectList()).basicRemove(otherEnd, msgs);
			case 6:
				return ((InternalEList)getGroupBys()).basicRemove(otherEnd, msgs);
			case 7:
				return basicUnsetHaving(msgs);
			case 8:
				return ((InternalEList)getOrderBys()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList)getStateExtensionOrderBys()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getRootItemType();
			case 1:
				return getRootName();
			case 2:
				return getReturnItemType();
			case 3:
				return getTargetPath();
			case 4:
				return getFilter();
			case 5:
				return getSelectList();
			case 6:
				return getGroupBys();
			case 7:
				return getHaving();
			case 8:
				return getOrderBys();
			case 9:
				return getStateExtensionOrderBys();
			case 10:
				return getInputArgs();
			case 11:
				return isDistinct() ? Boolean.TRUE : Boolean.FALSE;
			case 12:
				return Integer.valueOf(getResultLimit());
			case 13:
				return Integer.valueOf(getMaxQueryTime());
			case 14:
				return getQueryAgainstAllStreams();
			case 15:
				return getReturnTypes();
			case 16:
				return isAllStreamsAndBaselines() ? Boolean.TRUE : Boolean.FALSE;
			case 17:
				return getRedaction();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setRootItemType((IItemType)newValue);
				return;
			case 1:
				setRootName((String)newValue);
				return;
			case 2:
				setReturnItemType((IItemType)newValue);
				return;
			case 3:
				setTargetPath((FeaturePath)newValue);
				return;
			case 4:
				setFilter((Predicate)newValue);
				return;
			case 5:
				getSelectList().clear();
				getSelectList().addAll((Collection)newValue);
				return;
			case 6:
				getGroupBys().clear();
				getGroupBys().addAll((Collection)newValue);
				return;
			case 7:
				setHaving((Predicate)newValue);
				return;
			case 8:
				getOrderBys().clear();
				getOrderBys().addAll((Collection)newValue);
				return;
			case 9:
				getStateExtensionOrderBys().clear();
				getStateExtensionOrderBys().addAll((Collection)newValue);
				return;
			case 10:
				getInputArgs().clear();
				getInputArgs().addAll((Collection)newValue);
				return;
			case 11:
				setDistinct(((Boolean)newValue).booleanValue());
				return;
			case 12:
				setResultLimit(((Integer)newValue).intValue());
				return;
			case 13:
				setMaxQueryTime(((Integer)newValue).intValue());
				return;
			case 14:
				setQueryAgainstAllStreams((Boolean)newValue);
				return;
			case 15:
				setReturnTypes((int[])newValue);
				return;
			case 16:
				setAllStreamsAndBaselines(((Boolean)newValue).booleanValue());
				return;
			case 17:
				setRedaction((RedactionRule)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				unsetRootItemType();
				return;
			case 1:
				unsetRootName();
				return;
			case 2:
				unsetReturnItemType();
				return;
			case 3:
				unsetTargetPath();
				return;
			case 4:
				unsetFilter();
				return;
			case 5:
				unsetSelectList();
				return;
			case 6:
				unsetGroupBys();
				return;
			case 7:
				unsetHaving();
				return;
			case 8:
				unsetOrderBys();
				return;
			case 9:
				unsetStateExtensionOrderBys();
				return;
			case 10:
				unsetInputArgs();
				return;
			case 11:
				unsetDistinct();
				return;
			case 12:
				unsetResultLimit();
				return;
			case 13:
				unsetMaxQueryTime();
				return;
			case 14:
				unsetQueryAgainstAllStreams();
				return;
			case 15:
				unsetReturnTypes();
				return;
			case 16:
				unsetAllStreamsAndBaselines();
				return;
			case 17:
				unsetRedaction();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return isSetRootItemType();
			case 1:
				return isSetRootName();
			case 2:
				return isSetReturnItemType();
			case 3:
				return isSetTargetPath();
			case 4:
				return isSetFilter();
			case 5:
				return isSetSelectList();
			case 6:
				return isSetGroupBys();
			case 7:
				return isSetHaving();
			case 8:
				return isSetOrderBys();
			case 9:
				return isSetStateExtensionOrderBys();
			case 10:
				return isSetInputArgs();
			case 11:
				return isSetDistinct();
			case 12:
				return isSetResultLimit();
			case 13:
				return isSetMaxQueryTime();
			case 14:
				return isSetQueryAgainstAllStreams();
			case 15:
				return isSetReturnTypes();
			case 16:
				return isSetAllStreamsAndBaselines();
			case 17:
				return isSetRedaction();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IDataQuery.class) {
			return -1;
		}
		if (baseClass == AstQuery.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
				case 8: return 8 + EOFFSET_CORRECTION;
				case 9: return 9 + EOFFSET_CORRECTION;
				case 10: return 10 + EOFFSET_CORRECTION;
				case 11: return 11 + EOFFSET_CORRECTION;
				case 12: return 12 + EOFFSET_CORRECTION;
				case 13: return 13 + EOFFSET_CORRECTION;
				case 14: return 14 + EOFFSET_CORRECTION;
				case 15: return 15 + EOFFSET_CORRECTION;
				case 16: return 16 + EOFFSET_CORRECTION;
				case 17: return 17 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (rootItemType: ");
		if ((ALL_FLAGS & ROOT_ITEM_TYPE_ESETFLAG) != 0) result.append(rootItemType); else result.append("<unset>");
		result.append(", rootName: ");
		if ((ALL_FLAGS & ROOT_NAME_ESETFLAG) != 0) result.append(rootName); else result.append("<unset>");
		result.append(", returnItemType: ");
		if ((ALL_FLAGS & RETURN_ITEM_TYPE_ESETFLAG) != 0) result.append(returnItemType); else result.append("<unset>");
		result.append(", distinct: ");
		if ((ALL_FLAGS & DISTINCT_ESETFLAG) != 0) result.append((ALL_FLAGS & DISTINCT_EFLAG) != 0); else result.append("<unset>");
		result.append(", resultLimit: ");
		if ((ALL_FLAGS & RESULT_LIMIT_ESETFLAG) != 0) result.append(resultLimit); else result.append("<unset>");
		result.append(", maxQueryTime: ");
		if ((ALL_FLAGS & MAX_QUERY_TIME_ESETFLAG) != 0) result.append(maxQueryTime); else result.append("<unset>");
		result.append(", queryAgainstAllStreams: ");
		if ((ALL_FLAGS & QUERY_AGAINST_ALL_STREAMS_ESETFLAG) != 0) result.append(queryAgainstAllStreams); else result.append("<unset>");
		result.append(", returnTypes: ");
		if ((ALL_FLAGS & RETURN_TYPES_ESETFLAG) != 0) result.append(returnTypes); else result.append("<unset>");
		result.append(", allStreamsAndBaselines: ");
		if ((ALL_FLAGS & ALL_STREAMS_AND_BASELINES_ESETFLAG) != 0) result.append((ALL_FLAGS & ALL_STREAMS_AND_BASELINES_EFLAG) != 0); else result.append("<unset>");
		result.append(", redaction: ");
		if ((ALL_FLAGS & REDACTION_ESETFLAG) != 0) result.append(redaction); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * Sets the root of an item query to the model's item type.
	 * @generated NOT
	 */
	public AstQuery initItemQuery(IItemQueryModel model) {
		AbstractQueryPathModel m = model instanceof DynamicQueryModel ? ((DynamicQueryModel)model).getModel() : (AbstractQueryPathModel)model;
		IItemType type = m.getItemType();
		if (type == null) throw new IllegalArgumentException("The query model names no item type"); //$NON-NLS-1$
		setRootItemType(type);
		setReturnItemType(type);
		setRootName(type.getName());
		return this;
	}

	/**
	 * Sets the root of a data query to the model's item type.
	 * @generated NOT
	 */
	public AstQuery initDataQuery(IItemQueryModel model) {
		return initItemQuery(model);
	}

	/** @generated NOT */
	public AstQuery filter(IPredicate predicate) {
		setFilter(predicate == null ? null : detached(predicate));
		return this;
	}

	/** @generated NOT */
	private static Predicate detached(IPredicate p) {
		Predicate predicate = (Predicate)p;
		return predicate.eContainer() == null ? predicate : EcoreUtil.copy(predicate);
	}

	/** @generated NOT */
	public AstQuery distinct() {
		setDistinct(true);
		return this;
	}

	/** @generated NOT */
	public void setQueryAgainstAllStreams(boolean allStreams) {
		setQueryAgainstAllStreams(Boolean.valueOf(allStreams));
	}

	/** @generated NOT */
	public void setQueryAgainstAllStreamsAndBaselines(boolean all) {
		setAllStreamsAndBaselines(all);
	}

	/** @generated NOT */
	public IDataQuery.RedactionRule getRedactionRule() {
		return getRedaction() == null ? IDataQuery.RedactionRule.USE_QUERY_SERVICE_RULES : getRedaction();
	}

	/** @generated NOT */
	public void setRedactionRule(IDataQuery.RedactionRule rule) {
		setRedaction(rule);
	}

	/** @generated NOT */
	public IPredicate not(IPredicate predicate) {
		return predicate._not();
	}

	/**
	 * Adds a parameter of the kind; parameters are numbered from 1 in the order they are made.
	 * @generated NOT
	 */
	private InputArg newArg(ElementType kind) {
		InputArg arg = QueryastFactory.eINSTANCE.createInputArg();
		arg.setKind(kind);
		arg.setNum(getInputArgs().size() + 1);
		getInputArgs().add(arg);
		return arg;
	}

	/** @generated NOT */
	public IStringInputArg newStringArg() { return (IStringInputArg)newArg(ElementType.STRING_LITERAL); }
	/** @generated NOT */
	public IUUIDInputArg newUUIDArg() { return (IUUIDInputArg)newArg(ElementType.UUID_LITERAL); }
	/** @generated NOT */
	public IItemHandleInputArg newItemHandleArg() { return (IItemHandleInputArg)newArg(ElementType.ITEM_HANDLE_LITERAL); }
	/** @generated NOT */
	public IItemTypeInputArg newItemTypeArg() { return (IItemTypeInputArg)newArg(ElementType.ITEM_TYPE_LITERAL); }
	/** @generated NOT */
	public IBooleanInputArg newBooleanArg() { return (IBooleanInputArg)newArg(ElementType.BOOLEAN_LITERAL); }
	/** @generated NOT */
	public IDateTimeInputArg newDateTimeArg() { return (IDateTimeInputArg)newArg(ElementType.DATE_TIME_LITERAL); }
	/** @generated NOT */
	public IEnumInputArg newEnumArg() { return (IEnumInputArg)newArg(ElementType.ENUM_LITERAL); }
	/** @generated NOT */
	public INumericInputArg newIntegerArg() { return (INumericInputArg)newArg(ElementType.INT_LITERAL); }
	/** @generated NOT */
	public INumericInputArg newLongArg() { return (INumericInputArg)newArg(ElementType.LONG_LITERAL); }

	/**
	 * The type codes of the parameters, in parameter order: 0 Integer, 1 Boolean, 2 String,
	 * 3 Timestamp, 4 UUID, 5 BigDecimal, 6 Long, 7 item type. Enumeration parameters take the
	 * enumerator's Integer value, item handle parameters the item's UUID.
	 * @generated NOT
	 */
	public int[] getParameterTypes() {
		int[] result = new int[getInputArgs().size()];
		for (Object o : getInputArgs()) {
			InputArg arg = (InputArg)o;
			int code = arg.getKind() == null ? ElementType.STRING : arg.getKind().getValue();
			result[arg.getNum() - 1] = code == ElementType.ENUM ? ElementType.INT : code == ElementType.ITEM_HANDLE ? ElementType.UUID : code;
		}
		return result;
	}

	/** @generated NOT */
	private SelectionElement selectionElement(ISelectionElement e) {
		return (SelectionElement)AstBuilder.element(e);
	}

	/** @generated NOT */
	public AstQuery select(ISelectionElement[] elements) {
		for (ISelectionElement e : elements) select(e);
		return this;
	}

	/** @generated NOT */
	public AstQuery select(ISelectionElement element) {
		getSelectList().add(selectionElement(element));
		return this;
	}

	/** @generated NOT */
	public IAggregateFunction count() {
		return QueryastFactory.eINSTANCE.createCount();
	}

	/** @generated NOT */
	public IAggregateFunction count(IField field) {
		Count c = QueryastFactory.eINSTANCE.createCount();
		c.setFunction(AggregateFunctionType.COUNT_LITERAL);
		c.setField(AstBuilder.element(field));
		return c;
	}

	/** @generated NOT */
	private AstQuery orderBy(IField field, boolean asc) {
		OrderBy o = QueryastFactory.eINSTANCE.createOrderBy();
		o.setField((FeaturePath) AstBuilder.element(field));
		o.setAsc(asc);
		getOrderBys().add(o);
		return this;
	}

	/** @generated NOT */
	public AstQuery orderByAsc(IField field) { return orderBy(field, true); }
	/** @generated NOT */
	public AstQuery orderByDsc(IField field) { return orderBy(field, false); }
	/** @generated NOT */
	public AstQuery orderByAscUsingLocale(IStringField field) { return orderByUsingLocale(field, true); }
	/** @generated NOT */
	public AstQuery orderByDscUsingLocale(IStringField field) { return orderByUsingLocale(field, false); }

	private AstQuery orderByUsingLocale(IStringField field, boolean asc) {
		orderBy(field, asc);
		((OrderBy) getOrderBys().get(getOrderBys().size() - 1)).setUseLocale(true);
		return this;
	}

	/** @generated NOT */
	public EClass getRootEClass() {
		return QueryPaths.eClassOf(getRootItemType());
	}

	/** @generated NOT */
	public String getRootNsURI() {
		return getRootItemType() == null ? null : getRootItemType().getNamespaceURI();
	}

	/** @generated NOT */
	public IItemType getReturnType() {
		return getReturnItemType() != null ? getReturnItemType() : getRootItemType();
	}

	/** @generated NOT */
	public boolean isRootItemTypeConfigurationAware() {
		return getRootItemType() != null && getRootItemType().isConfigurationAware();
	}

	/**
	 * Every feature path node of the query, in document order. Of an exists sub-query only the
	 * correlated path on this query's root counts: the sub-query's paths are relative to its own root.
	 * @generated NOT
	 */
	private List<FeaturePath> featurePaths() {
		List<FeaturePath> result = new ArrayList<FeaturePath>();
		for (TreeIterator<EObject> it = eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Exists) {
				Exists e = (Exists) o;
				result.add(e.joinLHS().getPathRootItemType() == getRootItemType() ? e.joinLHS() : e.joinRHS());
				it.prune();
			} else if (o instanceof FeaturePath) result.add((FeaturePath)o);
		}
		return result;
	}

	/**
	 * The distinct non-empty paths the query uses, relative to its root; the list is a fresh copy.
	 * @generated NOT
	 */
	public List allPaths() {
		Set<String> paths = new LinkedHashSet<String>();
		for (FeaturePath p : featurePaths()) {
			if (p.hasPath()) paths.add(p.getPath());
		}
		return new ArrayList<String>(paths);
	}

	/**
	 * The paths that end in a URL string attribute.
	 * @generated NOT
	 */
	public List allPathsForURIAttrubute() {
		Set<String> paths = new LinkedHashSet<String>();
		EClass root = getRootEClass();
		for (FeaturePath p : featurePaths()) {
			if (!p.hasPath() || root == null) continue;
			EStructuralFeature f = QueryPaths.resolveFeature(root, p.getPath());
			EAnnotation a = f == null ? null : f.getEAnnotation("teamAttribute"); //$NON-NLS-1$
			if (a != null && "true".equals(a.getDetails().get("URLString"))) paths.add(p.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ArrayList<String>(paths);
	}

	/** @generated NOT */
	public List allInListsWithValueSources() {
		List result = new ArrayList();
		for (TreeIterator<EObject> it = eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof InList && ((InList)o).getInputValueSource() != null) result.add(o);
		}
		return result;
	}

	/**
	 * The root item type and the item types the query's paths pass through.
	 * @generated NOT
	 */
	public Set<IItemType> getQueriedItemTypes() {
		Set<IItemType> result = new LinkedHashSet<IItemType>();
		if (getRootItemType() != null) result.add(getRootItemType());
		EClass root = getRootEClass();
		if (root == null) return result;
		for (FeaturePath p : featurePaths()) {
			if (p.hasPath()) result.addAll(QueryPaths.itemTypesAlong(root, p.getPath()));
		}
		return result;
	}

	/** @generated NOT */
	private static boolean covers(FeaturePath p, String path) {
		String q = p.getPath();
		return q != null && (q.equals(path) || q.startsWith(path + '.'));
	}

	/**
	 * Whether every use of the path (or of a path below it) sits in a condition of one of the
	 * given classes; true when the path is not used at all.
	 * @generated NOT
	 */
	private boolean onlyIn(String path, Class[] owners) {
		for (FeaturePath p : featurePaths()) {
			if (!covers(p, path)) continue;
			boolean ok = false;
			for (EObject c = p.eContainer(); c != null && !ok; c = c.eContainer()) {
				if (c instanceof Predicate) {
					for (Class owner : owners) if (owner.isInstance(c)) ok = true;
					break;
				}
			}
			if (!ok) return false;
		}
		return true;
	}

	/** @generated NOT */
	public boolean isAbsentOrOnlyInIsNullOrIsEmptyPredicate(String path) {
		return onlyIn(path, new Class[] {IsNull.class, IsEmpty.class});
	}

	/** @generated NOT */
	public boolean isOnlyInIsEmptyPredicate(String path) {
		boolean used = false;
		for (FeaturePath p : featurePaths()) if (covers(p, path)) used = true;
		return used && onlyIn(path, new Class[] {IsEmpty.class});
	}

	/** @generated NOT */
	public boolean isOnlyInStateExtensionPredicates(String path) {
		boolean used = false;
		for (FeaturePath p : featurePaths()) if (covers(p, path)) used = true;
		return used && onlyIn(path, new Class[] {BasicComparisonStateExtension.class, LikeStateExtension.class,
				InListStateExtension.class, IsNullStateExtension.class, KeyExists.class});
	}

	/** @generated NOT */
	public boolean isPathUsedInOrderBy(String path) {
		List all = new ArrayList(getOrderBys());
		all.addAll(getStateExtensionOrderBys());
		for (Object o : all) {
			QueryDataElement f = ((OrderBy)o).getField();
			if (f instanceof FeaturePath && covers((FeaturePath)f, path)) return true;
		}
		return false;
	}

	/**
	 * Checks that the query has a root and that its parameters are numbered 1 to n.
	 *
	 * @throws IllegalStateException when it is not so
	 * @generated NOT
	 */
	public void isWellFormedCheck() {
		if (getRootItemType() == null) throw new IllegalStateException("The query has no root item type"); //$NON-NLS-1$
		boolean[] seen = new boolean[getInputArgs().size()];
		for (Object o : getInputArgs()) {
			int n = ((InputArg)o).getNum();
			if (n < 1 || n > seen.length || seen[n - 1]) throw new IllegalStateException("Bad parameter number " + n); //$NON-NLS-1$
			seen[n - 1] = true;
		}
	}

	/**
	 * A readable form of the query, for logs.
	 * @generated NOT
	 */
	public String toJavaString() {
		StringBuilder b = new StringBuilder();
		b.append("query ").append(getRootName()); //$NON-NLS-1$
		if (!getSelectList().isEmpty()) {
			b.append(" select"); //$NON-NLS-1$
			for (Object s : getSelectList()) b.append(' ').append(((SelectionElement)s).toSelectionNameString());
		}
		if (getFilter() != null) b.append(" where ").append(QueryPaths.print(getFilter())); //$NON-NLS-1$
		for (Object o : getOrderBys()) {
			OrderBy ob = (OrderBy)o;
			b.append(" order by ").append(ob.getField() == null ? "?" : ob.getField().toSelectionNameString()).append(ob.isAsc() ? " asc" : " desc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (isDistinct()) b.append(" distinct"); //$NON-NLS-1$
		return b.toString();
	}

	/**
	 * The readable form with the parameter kinds.
	 * @generated NOT
	 */
	public String toDynamicJavaString() {
		StringBuilder b = new StringBuilder(toJavaString());
		for (Object o : getInputArgs()) {
			InputArg a = (InputArg)o;
			b.append("\n?").append(a.getNum()).append(": ").append(a.getKind()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return b.toString();
	}

	/** @generated NOT */
	public String getQueryString() {
		return toJavaString();
	}
} //AstQueryImpl
