package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.AstBuilder;
import com.ibm.team.repository.common.internal.querypath.DynamicQueryModel;
import com.ibm.team.repository.common.internal.querypath.QueryPaths;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQuery.RedactionRule;
import com.ibm.team.repository.common.query.IItemQuery;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A representation of the model object '<em><b>AstQuery</b></em>'.
 * @generated
 */
public interface AstQuery extends IItemQuery, IDataQuery {
	/**
	 * Returns the value of the '<em><b>RootItemType</b></em>' attribute.
	 * @generated
	 */
	IItemType getRootItemType();

	/**
	 * Sets the value of the '{@link #getRootItemType() <em>RootItemType</em>}' attribute.
	 * @generated
	 */
	void setRootItemType(IItemType value);

	/**
	 * @generated
	 */
	void unsetRootItemType();

	/**
	 * @generated
	 */
	boolean isSetRootItemType();

	/**
	 * Returns the value of the '<em><b>RootName</b></em>' attribute.
	 * @generated
	 */
	String getRootName();

	/**
	 * Sets the value of the '{@link #getRootName() <em>RootName</em>}' attribute.
	 * @generated
	 */
	void setRootName(String value);

	/**
	 * @generated
	 */
	void unsetRootName();

	/**
	 * @generated
	 */
	boolean isSetRootName();

	/**
	 * Returns the value of the '<em><b>ReturnItemType</b></em>' attribute.
	 * @generated
	 */
	IItemType getReturnItemType();

	/**
	 * Sets the value of the '{@link #getReturnItemType() <em>ReturnItemType</em>}' attribute.
	 * @generated
	 */
	void setReturnItemType(IItemType value);

	/**
	 * @generated
	 */
	void unsetReturnItemType();

	/**
	 * @generated
	 */
	boolean isSetReturnItemType();

	/**
	 * Returns the value of the '<em><b>TargetPath</b></em>' reference.
	 * @generated
	 */
	FeaturePath getTargetPath();

	/**
	 * Sets the value of the '{@link #getTargetPath() <em>TargetPath</em>}' reference.
	 * @generated
	 */
	void setTargetPath(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetTargetPath();

	/**
	 * @generated
	 */
	boolean isSetTargetPath();

	/**
	 * Returns the value of the '<em><b>Filter</b></em>' reference.
	 * @generated
	 */
	Predicate getFilter();

	/**
	 * Sets the value of the '{@link #getFilter() <em>Filter</em>}' reference.
	 * @generated
	 */
	void setFilter(Predicate value);

	/**
	 * @generated
	 */
	void unsetFilter();

	/**
	 * @generated
	 */
	boolean isSetFilter();

	/**
	 * Returns the value of the '<em><b>SelectList</b></em>' reference.
	 * @generated
	 */
	List getSelectList();

	/**
	 * @generated
	 */
	void unsetSelectList();

	/**
	 * @generated
	 */
	boolean isSetSelectList();

	/**
	 * Returns the value of the '<em><b>GroupBys</b></em>' reference.
	 * @generated
	 */
	List getGroupBys();

	/**
	 * @generated
	 */
	void unsetGroupBys();

	/**
	 * @generated
	 */
	boolean isSetGroupBys();

	/**
	 * Returns the value of the '<em><b>Having</b></em>' reference.
	 * @generated
	 */
	Predicate getHaving();

	/**
	 * Sets the value of the '{@link #getHaving() <em>Having</em>}' reference.
	 * @generated
	 */
	void setHaving(Predicate value);

	/**
	 * @generated
	 */
	void unsetHaving();

	/**
	 * @generated
	 */
	boolean isSetHaving();

	/**
	 * Returns the value of the '<em><b>OrderBys</b></em>' reference.
	 * @generated
	 */
	List getOrderBys();

	/**
	 * @generated
	 */
	void unsetOrderBys();

	/**
	 * @generated
	 */
	boolean isSetOrderBys();

	/**
	 * Returns the value of the '<em><b>StateExtensionOrderBys</b></em>' reference.
	 * @generated
	 */
	List getStateExtensionOrderBys();

	/**
	 * @generated
	 */
	void unsetStateExtensionOrderBys();

	/**
	 * @generated
	 */
	boolean isSetStateExtensionOrderBys();

	/**
	 * Returns the value of the '<em><b>InputArgs</b></em>' reference.
	 * @generated
	 */
	List getInputArgs();

	/**
	 * @generated
	 */
	void unsetInputArgs();

	/**
	 * @generated
	 */
	boolean isSetInputArgs();

	/**
	 * Returns the value of the '<em><b>Distinct</b></em>' attribute.
	 * @generated
	 */
	boolean isDistinct();

	/**
	 * Sets the value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 */
	void setDistinct(boolean value);

	/**
	 * @generated
	 */
	void unsetDistinct();

	/**
	 * @generated
	 */
	boolean isSetDistinct();

	/**
	 * Returns the value of the '<em><b>ResultLimit</b></em>' attribute.
	 * @generated
	 */
	int getResultLimit();

	/**
	 * Sets the value of the '{@link #getResultLimit() <em>ResultLimit</em>}' attribute.
	 * @generated
	 */
	void setResultLimit(int value);

	/**
	 * @generated
	 */
	void unsetResultLimit();

	/**
	 * @generated
	 */
	boolean isSetResultLimit();

	/**
	 * Returns the value of the '<em><b>MaxQueryTime</b></em>' attribute.
	 * @generated
	 */
	int getMaxQueryTime();

	/**
	 * Sets the value of the '{@link #getMaxQueryTime() <em>MaxQueryTime</em>}' attribute.
	 * @generated
	 */
	void setMaxQueryTime(int value);

	/**
	 * @generated
	 */
	void unsetMaxQueryTime();

	/**
	 * @generated
	 */
	boolean isSetMaxQueryTime();

	/**
	 * Returns the value of the '<em><b>QueryAgainstAllStreams</b></em>' attribute.
	 * @generated
	 */
	Boolean getQueryAgainstAllStreams();

	/**
	 * Sets the value of the '{@link #getQueryAgainstAllStreams() <em>QueryAgainstAllStreams</em>}' attribute.
	 * @generated
	 */
	void setQueryAgainstAllStreams(Boolean value);

	/**
	 * @generated
	 */
	void unsetQueryAgainstAllStreams();

	/**
	 * @generated
	 */
	boolean isSetQueryAgainstAllStreams();

	/**
	 * Returns the value of the '<em><b>ReturnTypes</b></em>' attribute.
	 * @generated
	 */
	int[] getReturnTypes();

	/**
	 * Sets the value of the '{@link #getReturnTypes() <em>ReturnTypes</em>}' attribute.
	 * @generated
	 */
	void setReturnTypes(int[] value);

	/**
	 * @generated
	 */
	void unsetReturnTypes();

	/**
	 * @generated
	 */
	boolean isSetReturnTypes();

	/**
	 * Returns the value of the '<em><b>AllStreamsAndBaselines</b></em>' attribute.
	 * @generated
	 */
	boolean isAllStreamsAndBaselines();

	/**
	 * Sets the value of the '{@link #isAllStreamsAndBaselines() <em>AllStreamsAndBaselines</em>}' attribute.
	 * @generated
	 */
	void setAllStreamsAndBaselines(boolean value);

	/**
	 * @generated
	 */
	void unsetAllStreamsAndBaselines();

	/**
	 * @generated
	 */
	boolean isSetAllStreamsAndBaselines();

	/**
	 * Returns the value of the '<em><b>Redaction</b></em>' attribute.
	 * @generated
	 */
	RedactionRule getRedaction();

	/**
	 * Sets the value of the '{@link #getRedaction() <em>Redaction</em>}' attribute.
	 * @generated
	 */
	void setRedaction(RedactionRule value);

	/**
	 * @generated
	 */
	void unsetRedaction();

	/**
	 * @generated
	 */
	boolean isSetRedaction();

	/** @generated NOT */
	AstQuery initItemQuery(IItemQueryModel model);
	/** @generated NOT */
	AstQuery initDataQuery(IItemQueryModel model);
	/** @generated NOT */
	AstQuery filter(IPredicate predicate);
	/** @generated NOT */
	AstQuery distinct();
	/** @generated NOT */
	AstQuery select(ISelectionElement... elements);
	/** @generated NOT */
	AstQuery select(ISelectionElement element);
	/** @generated NOT */
	AstQuery orderByAsc(IField field);
	/** @generated NOT */
	AstQuery orderByDsc(IField field);
	/** @generated NOT */
	EClass getRootEClass();
	/** @generated NOT */
	String getRootNsURI();
	/** @generated NOT */
	IItemType getReturnType();
	/** @generated NOT */
	boolean isRootItemTypeConfigurationAware();
	/** @generated NOT */
	int[] getParameterTypes();
	/** @generated NOT */
	List allPaths();
	/** @generated NOT */
	List allPathsForURIAttrubute();
	/** @generated NOT */
	List allInListsWithValueSources();
	/** @generated NOT */
	Set<IItemType> getQueriedItemTypes();
	/** @generated NOT */
	boolean isAbsentOrOnlyInIsNullOrIsEmptyPredicate(String path);
	/** @generated NOT */
	boolean isOnlyInIsEmptyPredicate(String path);
	/** @generated NOT */
	boolean isOnlyInStateExtensionPredicates(String path);
	/** @generated NOT */
	boolean isPathUsedInOrderBy(String path);
	/** @generated NOT */
	void isWellFormedCheck();
	/** @generated NOT */
	String toJavaString();
	/** @generated NOT */
	String toDynamicJavaString();
	/** @generated NOT */
	String getQueryString();
} // AstQuery
