package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.internal.queryast.impl.QueryastPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see QueryastFactory
 * @generated
 */
public interface QueryastPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "queryast"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository.queryast"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "queryast"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	QueryastPackage eINSTANCE = QueryastPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.FilterElement <em>FilterElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FILTER_ELEMENT = 0;

	/**
	 * The number of structural features of the '<em>FilterElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int FILTER_ELEMENT_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.SelectionElement <em>SelectionElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SELECTION_ELEMENT = 1;

	/**
	 * The number of structural features of the '<em>SelectionElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int SELECTION_ELEMENT_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.ISelectionElement <em>SelectionElementFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SELECTION_ELEMENT_FACADE = 2;

	/**
	 * The number of structural features of the '<em>SelectionElementFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int SELECTION_ELEMENT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.QueryDataElement <em>QueryDataElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_DATA_ELEMENT = 3;

	/**
	 * The number of structural features of the '<em>QueryDataElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_DATA_ELEMENT_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Literal <em>Literal</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LITERAL = 4;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LITERAL__KIND = 0;

	/**
	 * The feature id for the '<em><b>StringValue</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LITERAL__STRING_VALUE = 1;

	/**
	 * The number of structural features of the '<em>Literal</em>' class.
	 * @generated
	 * @ordered
	 */
	int LITERAL_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.ILiteral <em>LiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LITERAL_FACADE = 5;

	/**
	 * The number of structural features of the '<em>LiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.InputArg <em>InputArg</em>}' class.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG = 6;

	/**
	 * The feature id for the '<em><b>Num</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG__NUM = 0;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG__KIND = 1;

	/**
	 * The number of structural features of the '<em>InputArg</em>' class.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IInputArg <em>InputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG_FACADE = 7;

	/**
	 * The number of structural features of the '<em>InputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.FeaturePath <em>FeaturePath</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH = 8;

	/**
	 * The feature id for the '<em><b>Path</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH__PATH = 0;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH__KIND = 1;

	/**
	 * The feature id for the '<em><b>EFeature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH__E_FEATURE = 2;

	/**
	 * The feature id for the '<em><b>PathRootItemType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH__PATH_ROOT_ITEM_TYPE = 3;

	/**
	 * The number of structural features of the '<em>FeaturePath</em>' class.
	 * @generated
	 * @ordered
	 */
	int FEATURE_PATH_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.PseudoVariable <em>PseudoVariable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PSEUDO_VARIABLE = 9;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PSEUDO_VARIABLE__NAME = 0;

	/**
	 * The number of structural features of the '<em>PseudoVariable</em>' class.
	 * @generated
	 * @ordered
	 */
	int PSEUDO_VARIABLE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.ItemTypePseudoVariable <em>ItemTypePseudoVariable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_PSEUDO_VARIABLE = 10;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_PSEUDO_VARIABLE__NAME = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_PSEUDO_VARIABLE__FEATURE = 1;

	/**
	 * The number of structural features of the '<em>ItemTypePseudoVariable</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_PSEUDO_VARIABLE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunction <em>ScalarFunction</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION = 11;

	/**
	 * The feature id for the '<em><b>Function</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION__FUNCTION = 0;

	/**
	 * The feature id for the '<em><b>Args</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION__ARGS = 1;

	/**
	 * The number of structural features of the '<em>ScalarFunction</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IScalarFunction <em>ScalarFunctionFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION_FACADE = 12;

	/**
	 * The number of structural features of the '<em>ScalarFunctionFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.NumericScalarFunction <em>NumericScalarFunction</em>}' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_SCALAR_FUNCTION = 13;

	/**
	 * The feature id for the '<em><b>Function</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_SCALAR_FUNCTION__FUNCTION = 0;

	/**
	 * The feature id for the '<em><b>Args</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_SCALAR_FUNCTION__ARGS = 1;

	/**
	 * The number of structural features of the '<em>NumericScalarFunction</em>' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_SCALAR_FUNCTION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunction <em>AggregateFunction</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION = 14;

	/**
	 * The feature id for the '<em><b>Function</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION__FUNCTION = 0;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION__FIELD = 1;

	/**
	 * The feature id for the '<em><b>Distinct</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION__DISTINCT = 2;

	/**
	 * The number of structural features of the '<em>AggregateFunction</em>' class.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IAggregateFunction <em>AggregateFunctionFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION_FACADE = 15;

	/**
	 * The number of structural features of the '<em>AggregateFunctionFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Count <em>Count</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COUNT = 16;

	/**
	 * The feature id for the '<em><b>Function</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COUNT__FUNCTION = 0;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COUNT__FIELD = 1;

	/**
	 * The feature id for the '<em><b>Distinct</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COUNT__DISTINCT = 2;

	/**
	 * The number of structural features of the '<em>Count</em>' class.
	 * @generated
	 * @ordered
	 */
	int COUNT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Predicate <em>Predicate</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PREDICATE = 17;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PREDICATE__NOT = 0;

	/**
	 * The number of structural features of the '<em>Predicate</em>' class.
	 * @generated
	 * @ordered
	 */
	int PREDICATE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IPredicate <em>PredicateFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PREDICATE_FACADE = 18;

	/**
	 * The number of structural features of the '<em>PredicateFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int PREDICATE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.SimplePredicate <em>SimplePredicate</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_PREDICATE = 19;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_PREDICATE__NOT = 0;

	/**
	 * The number of structural features of the '<em>SimplePredicate</em>' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_PREDICATE_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.BasicComparison <em>BasicComparison</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON = 20;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON__NOT = 0;

	/**
	 * The feature id for the '<em><b>Lhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON__LHS = 1;

	/**
	 * The feature id for the '<em><b>Operator</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON__OPERATOR = 2;

	/**
	 * The feature id for the '<em><b>Rhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON__RHS = 3;

	/**
	 * The number of structural features of the '<em>BasicComparison</em>' class.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension <em>BasicComparisonStateExtension</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION = 21;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Lhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION__LHS = 1;

	/**
	 * The feature id for the '<em><b>Operator</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION__OPERATOR = 2;

	/**
	 * The feature id for the '<em><b>Rhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION__RHS = 3;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION__KEY = 4;

	/**
	 * The number of structural features of the '<em>BasicComparisonStateExtension</em>' class.
	 * @generated
	 * @ordered
	 */
	int BASIC_COMPARISON_STATE_EXTENSION_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Like <em>Like</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LIKE = 22;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LIKE__NOT = 0;

	/**
	 * The feature id for the '<em><b>Expression</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE__EXPRESSION = 1;

	/**
	 * The feature id for the '<em><b>Pattern</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE__PATTERN = 2;

	/**
	 * The feature id for the '<em><b>Escape</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE__ESCAPE = 3;

	/**
	 * The feature id for the '<em><b>IgnoreCase</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LIKE__IGNORE_CASE = 4;

	/**
	 * The number of structural features of the '<em>Like</em>' class.
	 * @generated
	 * @ordered
	 */
	int LIKE_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.LikeStateExtension <em>LikeStateExtension</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION = 23;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Expression</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__EXPRESSION = 1;

	/**
	 * The feature id for the '<em><b>Pattern</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__PATTERN = 2;

	/**
	 * The feature id for the '<em><b>Escape</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__ESCAPE = 3;

	/**
	 * The feature id for the '<em><b>IgnoreCase</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__IGNORE_CASE = 4;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION__KEY = 5;

	/**
	 * The number of structural features of the '<em>LikeStateExtension</em>' class.
	 * @generated
	 * @ordered
	 */
	int LIKE_STATE_EXTENSION_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.InList <em>InList</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IN_LIST = 24;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IN_LIST__NOT = 0;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IN_LIST__FIELD = 1;

	/**
	 * The feature id for the '<em><b>Values</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IN_LIST__VALUES = 2;

	/**
	 * The feature id for the '<em><b>InputValueSource</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IN_LIST__INPUT_VALUE_SOURCE = 3;

	/**
	 * The number of structural features of the '<em>InList</em>' class.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.InListStateExtension <em>InListStateExtension</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION = 25;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION__FIELD = 1;

	/**
	 * The feature id for the '<em><b>Values</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION__VALUES = 2;

	/**
	 * The feature id for the '<em><b>InputValueSource</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION__INPUT_VALUE_SOURCE = 3;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION__KEY = 4;

	/**
	 * The number of structural features of the '<em>InListStateExtension</em>' class.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_STATE_EXTENSION_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsNull <em>IsNull</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_NULL = 26;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_NULL__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_NULL__FEATURE = 1;

	/**
	 * The number of structural features of the '<em>IsNull</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsNullStateExtension <em>IsNullStateExtension</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_STATE_EXTENSION = 27;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_STATE_EXTENSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_STATE_EXTENSION__FEATURE = 1;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_STATE_EXTENSION__KEY = 2;

	/**
	 * The number of structural features of the '<em>IsNullStateExtension</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_NULL_STATE_EXTENSION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsEmpty <em>IsEmpty</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_EMPTY = 28;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_EMPTY__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_EMPTY__FEATURE = 1;

	/**
	 * The number of structural features of the '<em>IsEmpty</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_EMPTY_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsMissing <em>IsMissing</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_MISSING = 29;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_MISSING__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_MISSING__FEATURE = 1;

	/**
	 * The number of structural features of the '<em>IsMissing</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_MISSING_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsMemberOf <em>IsMemberOf</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_MEMBER_OF = 30;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_MEMBER_OF__NOT = 0;

	/**
	 * The feature id for the '<em><b>CollectionPath</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_MEMBER_OF__COLLECTION_PATH = 1;

	/**
	 * The feature id for the '<em><b>ElementPath</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_MEMBER_OF__ELEMENT_PATH = 2;

	/**
	 * The number of structural features of the '<em>IsMemberOf</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_MEMBER_OF_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.IsTypeOf <em>IsTypeOf</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IS_TYPE_OF = 31;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IS_TYPE_OF__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_TYPE_OF__FEATURE = 1;

	/**
	 * The feature id for the '<em><b>Type</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IS_TYPE_OF__TYPE = 2;

	/**
	 * The number of structural features of the '<em>IsTypeOf</em>' class.
	 * @generated
	 * @ordered
	 */
	int IS_TYPE_OF_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Exists <em>Exists</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXISTS = 32;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXISTS__NOT = 0;

	/**
	 * The feature id for the '<em><b>SubqueryRootItemType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXISTS__SUBQUERY_ROOT_ITEM_TYPE = 1;

	/**
	 * The feature id for the '<em><b>LhsPath</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXISTS__LHS_PATH = 2;

	/**
	 * The feature id for the '<em><b>RhsPath</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXISTS__RHS_PATH = 3;

	/**
	 * The feature id for the '<em><b>SubqueryFilter</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXISTS__SUBQUERY_FILTER = 4;

	/**
	 * The number of structural features of the '<em>Exists</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXISTS_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.KeyExists <em>KeyExists</em>}' class.
	 * @generated
	 * @ordered
	 */
	int KEY_EXISTS = 33;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int KEY_EXISTS__NOT = 0;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int KEY_EXISTS__FEATURE = 1;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int KEY_EXISTS__KEY = 2;

	/**
	 * The number of structural features of the '<em>KeyExists</em>' class.
	 * @generated
	 * @ordered
	 */
	int KEY_EXISTS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression <em>BinaryConditionalExpression</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION = 34;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Lhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION__LHS = 1;

	/**
	 * The feature id for the '<em><b>Operator</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION__OPERATOR = 2;

	/**
	 * The feature id for the '<em><b>Rhs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION__RHS = 3;

	/**
	 * The number of structural features of the '<em>BinaryConditionalExpression</em>' class.
	 * @generated
	 * @ordered
	 */
	int BINARY_CONDITIONAL_EXPRESSION_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression <em>UnaryConditonalExpression</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UNARY_CONDITONAL_EXPRESSION = 35;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNARY_CONDITONAL_EXPRESSION__NOT = 0;

	/**
	 * The feature id for the '<em><b>Predicate</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNARY_CONDITONAL_EXPRESSION__PREDICATE = 1;

	/**
	 * The number of structural features of the '<em>UnaryConditonalExpression</em>' class.
	 * @generated
	 * @ordered
	 */
	int UNARY_CONDITONAL_EXPRESSION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.Not <em>Not</em>}' class.
	 * @generated
	 * @ordered
	 */
	int NOT = 36;

	/**
	 * The feature id for the '<em><b>Not</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int NOT__NOT = 0;

	/**
	 * The feature id for the '<em><b>Predicate</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int NOT__PREDICATE = 1;

	/**
	 * The number of structural features of the '<em>Not</em>' class.
	 * @generated
	 * @ordered
	 */
	int NOT_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.OrderBy <em>OrderBy</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY = 37;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY__FIELD = 0;

	/**
	 * The feature id for the '<em><b>Asc</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY__ASC = 1;

	/**
	 * The feature id for the '<em><b>UseLocale</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY__USE_LOCALE = 2;

	/**
	 * The number of structural features of the '<em>OrderBy</em>' class.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions <em>OrderByStateExtensions</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS = 38;

	/**
	 * The feature id for the '<em><b>Field</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS__FIELD = 0;

	/**
	 * The feature id for the '<em><b>Asc</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS__ASC = 1;

	/**
	 * The feature id for the '<em><b>UseLocale</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS__USE_LOCALE = 2;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS__KEY = 3;

	/**
	 * The number of structural features of the '<em>OrderByStateExtensions</em>' class.
	 * @generated
	 * @ordered
	 */
	int ORDER_BY_STATE_EXTENSIONS_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.AstQuery <em>AstQuery</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY = 39;

	/**
	 * The feature id for the '<em><b>RootItemType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__ROOT_ITEM_TYPE = 0;

	/**
	 * The feature id for the '<em><b>RootName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__ROOT_NAME = 1;

	/**
	 * The feature id for the '<em><b>ReturnItemType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__RETURN_ITEM_TYPE = 2;

	/**
	 * The feature id for the '<em><b>TargetPath</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__TARGET_PATH = 3;

	/**
	 * The feature id for the '<em><b>Filter</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__FILTER = 4;

	/**
	 * The feature id for the '<em><b>SelectList</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__SELECT_LIST = 5;

	/**
	 * The feature id for the '<em><b>GroupBys</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__GROUP_BYS = 6;

	/**
	 * The feature id for the '<em><b>Having</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__HAVING = 7;

	/**
	 * The feature id for the '<em><b>OrderBys</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__ORDER_BYS = 8;

	/**
	 * The feature id for the '<em><b>StateExtensionOrderBys</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__STATE_EXTENSION_ORDER_BYS = 9;

	/**
	 * The feature id for the '<em><b>InputArgs</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__INPUT_ARGS = 10;

	/**
	 * The feature id for the '<em><b>Distinct</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__DISTINCT = 11;

	/**
	 * The feature id for the '<em><b>ResultLimit</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__RESULT_LIMIT = 12;

	/**
	 * The feature id for the '<em><b>MaxQueryTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__MAX_QUERY_TIME = 13;

	/**
	 * The feature id for the '<em><b>QueryAgainstAllStreams</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__QUERY_AGAINST_ALL_STREAMS = 14;

	/**
	 * The feature id for the '<em><b>ReturnTypes</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__RETURN_TYPES = 15;

	/**
	 * The feature id for the '<em><b>AllStreamsAndBaselines</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__ALL_STREAMS_AND_BASELINES = 16;

	/**
	 * The feature id for the '<em><b>Redaction</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY__REDACTION = 17;

	/**
	 * The number of structural features of the '<em>AstQuery</em>' class.
	 * @generated
	 * @ordered
	 */
	int AST_QUERY_FEATURE_COUNT = 18;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.ElementType <em>ElementType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int ELEMENT_TYPE = 40;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.BinaryOp <em>BinaryOp</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int BINARY_OP = 41;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.ComparisonOperator <em>ComparisonOperator</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int COMPARISON_OPERATOR = 42;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunctionType <em>AggregateFunctionType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int AGGREGATE_FUNCTION_TYPE = 43;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunctionType <em>ScalarFunctionType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int SCALAR_FUNCTION_TYPE = 44;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IItemType <em>ItemTypeValue</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_VALUE = 45;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IInListValueSource <em>InListValueSource</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int IN_LIST_VALUE_SOURCE = 46;

	/**
	 * The meta object id for the '{@link int[] <em>IntArray</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int INT_ARRAY = 47;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IItemQuery <em>ItemQueryFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_FACADE = 48;

	/**
	 * The number of structural features of the '<em>ItemQueryFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IDataQuery <em>DataQueryFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_FACADE = 49;

	/**
	 * The number of structural features of the '<em>DataQueryFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IDataQuery.RedactionRule <em>RedactionRuleValue</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int REDACTION_RULE_VALUE = 50;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IStringInputArg <em>StringInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STRING_INPUT_ARG_FACADE = 51;

	/**
	 * The number of structural features of the '<em>StringInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int STRING_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IUUIDInputArg <em>UUIDInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UUID_INPUT_ARG_FACADE = 52;

	/**
	 * The number of structural features of the '<em>UUIDInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int UUID_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IBooleanInputArg <em>BooleanInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_INPUT_ARG_FACADE = 53;

	/**
	 * The number of structural features of the '<em>BooleanInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IDateTimeInputArg <em>DateTimeInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DATE_TIME_INPUT_ARG_FACADE = 54;

	/**
	 * The number of structural features of the '<em>DateTimeInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int DATE_TIME_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.INumericInputArg <em>NumericInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_INPUT_ARG_FACADE = 55;

	/**
	 * The number of structural features of the '<em>NumericInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IEnumInputArg <em>EnumInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ENUM_INPUT_ARG_FACADE = 56;

	/**
	 * The number of structural features of the '<em>EnumInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ENUM_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IItemHandleInputArg <em>ItemHandleInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE_INPUT_ARG_FACADE = 57;

	/**
	 * The number of structural features of the '<em>ItemHandleInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IItemTypeInputArg <em>ItemTypeInputArgFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_INPUT_ARG_FACADE = 58;

	/**
	 * The number of structural features of the '<em>ItemTypeInputArgFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TYPE_INPUT_ARG_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IStringLiteral <em>StringLiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STRING_LITERAL_FACADE = 59;

	/**
	 * The number of structural features of the '<em>StringLiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int STRING_LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IUUIDLiteral <em>UUIDLiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UUID_LITERAL_FACADE = 60;

	/**
	 * The number of structural features of the '<em>UUIDLiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int UUID_LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IBooleanLiteral <em>BooleanLiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_LITERAL_FACADE = 61;

	/**
	 * The number of structural features of the '<em>BooleanLiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.INumericLiteral <em>NumericLiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_LITERAL_FACADE = 62;

	/**
	 * The number of structural features of the '<em>NumericLiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int NUMERIC_LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ast.IEnumLiteral <em>EnumLiteralFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ENUM_LITERAL_FACADE = 63;

	/**
	 * The number of structural features of the '<em>EnumLiteralFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ENUM_LITERAL_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.internal.querypath.IQueryPath <em>QueryPathFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PATH_FACADE = 64;

	/**
	 * The number of structural features of the '<em>QueryPathFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PATH_FACADE_FEATURE_COUNT = 0;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.FilterElement <em>FilterElement</em>}'.
	 * @generated
	 */
	EClass getFilterElement();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.SelectionElement <em>SelectionElement</em>}'.
	 * @generated
	 */
	EClass getSelectionElement();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.ISelectionElement <em>SelectionElementFacade</em>}'.
	 * @generated
	 */
	EClass getSelectionElementFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.QueryDataElement <em>QueryDataElement</em>}'.
	 * @generated
	 */
	EClass getQueryDataElement();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Literal <em>Literal</em>}'.
	 * @generated
	 */
	EClass getLiteral();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getLiteral_Kind();

	/**
	 * Returns the meta object for the EAttribute '<em>stringValue</em>'.
	 * @generated
	 */
	EAttribute getLiteral_StringValue();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.ILiteral <em>LiteralFacade</em>}'.
	 * @generated
	 */
	EClass getLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.InputArg <em>InputArg</em>}'.
	 * @generated
	 */
	EClass getInputArg();

	/**
	 * Returns the meta object for the EAttribute '<em>num</em>'.
	 * @generated
	 */
	EAttribute getInputArg_Num();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getInputArg_Kind();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IInputArg <em>InputArgFacade</em>}'.
	 * @generated
	 */
	EClass getInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.FeaturePath <em>FeaturePath</em>}'.
	 * @generated
	 */
	EClass getFeaturePath();

	/**
	 * Returns the meta object for the EAttribute '<em>path</em>'.
	 * @generated
	 */
	EAttribute getFeaturePath_Path();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getFeaturePath_Kind();

	/**
	 * Returns the meta object for the EReference '<em>eFeature</em>'.
	 * @generated
	 */
	EReference getFeaturePath_EFeature();

	/**
	 * Returns the meta object for the EAttribute '<em>pathRootItemType</em>'.
	 * @generated
	 */
	EAttribute getFeaturePath_PathRootItemType();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.PseudoVariable <em>PseudoVariable</em>}'.
	 * @generated
	 */
	EClass getPseudoVariable();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getPseudoVariable_Name();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.ItemTypePseudoVariable <em>ItemTypePseudoVariable</em>}'.
	 * @generated
	 */
	EClass getItemTypePseudoVariable();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getItemTypePseudoVariable_Feature();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunction <em>ScalarFunction</em>}'.
	 * @generated
	 */
	EClass getScalarFunction();

	/**
	 * Returns the meta object for the EAttribute '<em>function</em>'.
	 * @generated
	 */
	EAttribute getScalarFunction_Function();

	/**
	 * Returns the meta object for the EReference '<em>args</em>'.
	 * @generated
	 */
	EReference getScalarFunction_Args();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IScalarFunction <em>ScalarFunctionFacade</em>}'.
	 * @generated
	 */
	EClass getScalarFunctionFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.NumericScalarFunction <em>NumericScalarFunction</em>}'.
	 * @generated
	 */
	EClass getNumericScalarFunction();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunction <em>AggregateFunction</em>}'.
	 * @generated
	 */
	EClass getAggregateFunction();

	/**
	 * Returns the meta object for the EAttribute '<em>function</em>'.
	 * @generated
	 */
	EAttribute getAggregateFunction_Function();

	/**
	 * Returns the meta object for the EReference '<em>field</em>'.
	 * @generated
	 */
	EReference getAggregateFunction_Field();

	/**
	 * Returns the meta object for the EAttribute '<em>distinct</em>'.
	 * @generated
	 */
	EAttribute getAggregateFunction_Distinct();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IAggregateFunction <em>AggregateFunctionFacade</em>}'.
	 * @generated
	 */
	EClass getAggregateFunctionFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Count <em>Count</em>}'.
	 * @generated
	 */
	EClass getCount();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Predicate <em>Predicate</em>}'.
	 * @generated
	 */
	EClass getPredicate();

	/**
	 * Returns the meta object for the EAttribute '<em>not</em>'.
	 * @generated
	 */
	EAttribute getPredicate_Not();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IPredicate <em>PredicateFacade</em>}'.
	 * @generated
	 */
	EClass getPredicateFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.SimplePredicate <em>SimplePredicate</em>}'.
	 * @generated
	 */
	EClass getSimplePredicate();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.BasicComparison <em>BasicComparison</em>}'.
	 * @generated
	 */
	EClass getBasicComparison();

	/**
	 * Returns the meta object for the EReference '<em>lhs</em>'.
	 * @generated
	 */
	EReference getBasicComparison_Lhs();

	/**
	 * Returns the meta object for the EAttribute '<em>operator</em>'.
	 * @generated
	 */
	EAttribute getBasicComparison_Operator();

	/**
	 * Returns the meta object for the EReference '<em>rhs</em>'.
	 * @generated
	 */
	EReference getBasicComparison_Rhs();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension <em>BasicComparisonStateExtension</em>}'.
	 * @generated
	 */
	EClass getBasicComparisonStateExtension();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getBasicComparisonStateExtension_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Like <em>Like</em>}'.
	 * @generated
	 */
	EClass getLike();

	/**
	 * Returns the meta object for the EReference '<em>expression</em>'.
	 * @generated
	 */
	EReference getLike_Expression();

	/**
	 * Returns the meta object for the EReference '<em>pattern</em>'.
	 * @generated
	 */
	EReference getLike_Pattern();

	/**
	 * Returns the meta object for the EReference '<em>escape</em>'.
	 * @generated
	 */
	EReference getLike_Escape();

	/**
	 * Returns the meta object for the EAttribute '<em>ignoreCase</em>'.
	 * @generated
	 */
	EAttribute getLike_IgnoreCase();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.LikeStateExtension <em>LikeStateExtension</em>}'.
	 * @generated
	 */
	EClass getLikeStateExtension();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getLikeStateExtension_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.InList <em>InList</em>}'.
	 * @generated
	 */
	EClass getInList();

	/**
	 * Returns the meta object for the EReference '<em>field</em>'.
	 * @generated
	 */
	EReference getInList_Field();

	/**
	 * Returns the meta object for the EReference '<em>values</em>'.
	 * @generated
	 */
	EReference getInList_Values();

	/**
	 * Returns the meta object for the EAttribute '<em>inputValueSource</em>'.
	 * @generated
	 */
	EAttribute getInList_InputValueSource();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.InListStateExtension <em>InListStateExtension</em>}'.
	 * @generated
	 */
	EClass getInListStateExtension();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getInListStateExtension_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsNull <em>IsNull</em>}'.
	 * @generated
	 */
	EClass getIsNull();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getIsNull_Feature();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsNullStateExtension <em>IsNullStateExtension</em>}'.
	 * @generated
	 */
	EClass getIsNullStateExtension();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getIsNullStateExtension_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsEmpty <em>IsEmpty</em>}'.
	 * @generated
	 */
	EClass getIsEmpty();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getIsEmpty_Feature();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsMissing <em>IsMissing</em>}'.
	 * @generated
	 */
	EClass getIsMissing();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getIsMissing_Feature();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsMemberOf <em>IsMemberOf</em>}'.
	 * @generated
	 */
	EClass getIsMemberOf();

	/**
	 * Returns the meta object for the EReference '<em>collectionPath</em>'.
	 * @generated
	 */
	EReference getIsMemberOf_CollectionPath();

	/**
	 * Returns the meta object for the EReference '<em>elementPath</em>'.
	 * @generated
	 */
	EReference getIsMemberOf_ElementPath();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.IsTypeOf <em>IsTypeOf</em>}'.
	 * @generated
	 */
	EClass getIsTypeOf();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getIsTypeOf_Feature();

	/**
	 * Returns the meta object for the EReference '<em>type</em>'.
	 * @generated
	 */
	EReference getIsTypeOf_Type();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Exists <em>Exists</em>}'.
	 * @generated
	 */
	EClass getExists();

	/**
	 * Returns the meta object for the EAttribute '<em>subqueryRootItemType</em>'.
	 * @generated
	 */
	EAttribute getExists_SubqueryRootItemType();

	/**
	 * Returns the meta object for the EReference '<em>lhsPath</em>'.
	 * @generated
	 */
	EReference getExists_LhsPath();

	/**
	 * Returns the meta object for the EReference '<em>rhsPath</em>'.
	 * @generated
	 */
	EReference getExists_RhsPath();

	/**
	 * Returns the meta object for the EReference '<em>subqueryFilter</em>'.
	 * @generated
	 */
	EReference getExists_SubqueryFilter();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.KeyExists <em>KeyExists</em>}'.
	 * @generated
	 */
	EClass getKeyExists();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getKeyExists_Feature();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getKeyExists_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression <em>BinaryConditionalExpression</em>}'.
	 * @generated
	 */
	EClass getBinaryConditionalExpression();

	/**
	 * Returns the meta object for the EReference '<em>lhs</em>'.
	 * @generated
	 */
	EReference getBinaryConditionalExpression_Lhs();

	/**
	 * Returns the meta object for the EAttribute '<em>operator</em>'.
	 * @generated
	 */
	EAttribute getBinaryConditionalExpression_Operator();

	/**
	 * Returns the meta object for the EReference '<em>rhs</em>'.
	 * @generated
	 */
	EReference getBinaryConditionalExpression_Rhs();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression <em>UnaryConditonalExpression</em>}'.
	 * @generated
	 */
	EClass getUnaryConditonalExpression();

	/**
	 * Returns the meta object for the EReference '<em>predicate</em>'.
	 * @generated
	 */
	EReference getUnaryConditonalExpression_Predicate();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.Not <em>Not</em>}'.
	 * @generated
	 */
	EClass getNot();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.OrderBy <em>OrderBy</em>}'.
	 * @generated
	 */
	EClass getOrderBy();

	/**
	 * Returns the meta object for the EReference '<em>field</em>'.
	 * @generated
	 */
	EReference getOrderBy_Field();

	/**
	 * Returns the meta object for the EAttribute '<em>asc</em>'.
	 * @generated
	 */
	EAttribute getOrderBy_Asc();

	/**
	 * Returns the meta object for the EAttribute '<em>useLocale</em>'.
	 * @generated
	 */
	EAttribute getOrderBy_UseLocale();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions <em>OrderByStateExtensions</em>}'.
	 * @generated
	 */
	EClass getOrderByStateExtensions();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getOrderByStateExtensions_Key();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.queryast.AstQuery <em>AstQuery</em>}'.
	 * @generated
	 */
	EClass getAstQuery();

	/**
	 * Returns the meta object for the EAttribute '<em>rootItemType</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_RootItemType();

	/**
	 * Returns the meta object for the EAttribute '<em>rootName</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_RootName();

	/**
	 * Returns the meta object for the EAttribute '<em>returnItemType</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_ReturnItemType();

	/**
	 * Returns the meta object for the EReference '<em>targetPath</em>'.
	 * @generated
	 */
	EReference getAstQuery_TargetPath();

	/**
	 * Returns the meta object for the EReference '<em>filter</em>'.
	 * @generated
	 */
	EReference getAstQuery_Filter();

	/**
	 * Returns the meta object for the EReference '<em>selectList</em>'.
	 * @generated
	 */
	EReference getAstQuery_SelectList();

	/**
	 * Returns the meta object for the EReference '<em>groupBys</em>'.
	 * @generated
	 */
	EReference getAstQuery_GroupBys();

	/**
	 * Returns the meta object for the EReference '<em>having</em>'.
	 * @generated
	 */
	EReference getAstQuery_Having();

	/**
	 * Returns the meta object for the EReference '<em>orderBys</em>'.
	 * @generated
	 */
	EReference getAstQuery_OrderBys();

	/**
	 * Returns the meta object for the EReference '<em>stateExtensionOrderBys</em>'.
	 * @generated
	 */
	EReference getAstQuery_StateExtensionOrderBys();

	/**
	 * Returns the meta object for the EReference '<em>inputArgs</em>'.
	 * @generated
	 */
	EReference getAstQuery_InputArgs();

	/**
	 * Returns the meta object for the EAttribute '<em>distinct</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_Distinct();

	/**
	 * Returns the meta object for the EAttribute '<em>resultLimit</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_ResultLimit();

	/**
	 * Returns the meta object for the EAttribute '<em>maxQueryTime</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_MaxQueryTime();

	/**
	 * Returns the meta object for the EAttribute '<em>queryAgainstAllStreams</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_QueryAgainstAllStreams();

	/**
	 * Returns the meta object for the EAttribute '<em>returnTypes</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_ReturnTypes();

	/**
	 * Returns the meta object for the EAttribute '<em>allStreamsAndBaselines</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_AllStreamsAndBaselines();

	/**
	 * Returns the meta object for the EAttribute '<em>redaction</em>'.
	 * @generated
	 */
	EAttribute getAstQuery_Redaction();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.internal.queryast.ElementType <em>ElementType</em>}'.
	 * @generated
	 */
	EEnum getElementType();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.internal.queryast.BinaryOp <em>BinaryOp</em>}'.
	 * @generated
	 */
	EEnum getBinaryOp();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.internal.queryast.ComparisonOperator <em>ComparisonOperator</em>}'.
	 * @generated
	 */
	EEnum getComparisonOperator();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunctionType <em>AggregateFunctionType</em>}'.
	 * @generated
	 */
	EEnum getAggregateFunctionType();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunctionType <em>ScalarFunctionType</em>}'.
	 * @generated
	 */
	EEnum getScalarFunctionType();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.common.IItemType <em>ItemTypeValue</em>}'.
	 * @generated
	 */
	EDataType getItemTypeValue();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.common.query.ast.IInListValueSource <em>InListValueSource</em>}'.
	 * @generated
	 */
	EDataType getInListValueSource();

	/**
	 * Returns the meta object for EDataType '{@link int[] <em>IntArray</em>}'.
	 * @generated
	 */
	EDataType getIntArray();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.IItemQuery <em>ItemQueryFacade</em>}'.
	 * @generated
	 */
	EClass getItemQueryFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.IDataQuery <em>DataQueryFacade</em>}'.
	 * @generated
	 */
	EClass getDataQueryFacade();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.common.query.IDataQuery.RedactionRule <em>RedactionRuleValue</em>}'.
	 * @generated
	 */
	EDataType getRedactionRuleValue();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IStringInputArg <em>StringInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getStringInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IUUIDInputArg <em>UUIDInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getUUIDInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IBooleanInputArg <em>BooleanInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getBooleanInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IDateTimeInputArg <em>DateTimeInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getDateTimeInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.INumericInputArg <em>NumericInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getNumericInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IEnumInputArg <em>EnumInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getEnumInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IItemHandleInputArg <em>ItemHandleInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getItemHandleInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IItemTypeInputArg <em>ItemTypeInputArgFacade</em>}'.
	 * @generated
	 */
	EClass getItemTypeInputArgFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IStringLiteral <em>StringLiteralFacade</em>}'.
	 * @generated
	 */
	EClass getStringLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IUUIDLiteral <em>UUIDLiteralFacade</em>}'.
	 * @generated
	 */
	EClass getUUIDLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IBooleanLiteral <em>BooleanLiteralFacade</em>}'.
	 * @generated
	 */
	EClass getBooleanLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.INumericLiteral <em>NumericLiteralFacade</em>}'.
	 * @generated
	 */
	EClass getNumericLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ast.IEnumLiteral <em>EnumLiteralFacade</em>}'.
	 * @generated
	 */
	EClass getEnumLiteralFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.internal.querypath.IQueryPath <em>QueryPathFacade</em>}'.
	 * @generated
	 */
	EClass getQueryPathFacade();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	QueryastFactory getQueryastFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.FilterElement <em>FilterElement</em>}' EClass.
		 * @generated
		 */
		EClass FILTER_ELEMENT = eINSTANCE.getFilterElement();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.SelectionElement <em>SelectionElement</em>}' EClass.
		 * @generated
		 */
		EClass SELECTION_ELEMENT = eINSTANCE.getSelectionElement();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.ISelectionElement <em>SelectionElementFacade</em>}' EClass.
		 * @generated
		 */
		EClass SELECTION_ELEMENT_FACADE = eINSTANCE.getSelectionElementFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.QueryDataElement <em>QueryDataElement</em>}' EClass.
		 * @generated
		 */
		EClass QUERY_DATA_ELEMENT = eINSTANCE.getQueryDataElement();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Literal <em>Literal</em>}' EClass.
		 * @generated
		 */
		EClass LITERAL = eINSTANCE.getLiteral();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute LITERAL__KIND = eINSTANCE.getLiteral_Kind();

		/**
		 * The meta object literal for the '<em><b>StringValue</b></em>' feature.
		 * @generated
		 */
		EAttribute LITERAL__STRING_VALUE = eINSTANCE.getLiteral_StringValue();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.ILiteral <em>LiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass LITERAL_FACADE = eINSTANCE.getLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.InputArg <em>InputArg</em>}' EClass.
		 * @generated
		 */
		EClass INPUT_ARG = eINSTANCE.getInputArg();

		/**
		 * The meta object literal for the '<em><b>Num</b></em>' feature.
		 * @generated
		 */
		EAttribute INPUT_ARG__NUM = eINSTANCE.getInputArg_Num();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute INPUT_ARG__KIND = eINSTANCE.getInputArg_Kind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IInputArg <em>InputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass INPUT_ARG_FACADE = eINSTANCE.getInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.FeaturePath <em>FeaturePath</em>}' EClass.
		 * @generated
		 */
		EClass FEATURE_PATH = eINSTANCE.getFeaturePath();

		/**
		 * The meta object literal for the '<em><b>Path</b></em>' feature.
		 * @generated
		 */
		EAttribute FEATURE_PATH__PATH = eINSTANCE.getFeaturePath_Path();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute FEATURE_PATH__KIND = eINSTANCE.getFeaturePath_Kind();

		/**
		 * The meta object literal for the '<em><b>EFeature</b></em>' feature.
		 * @generated
		 */
		EReference FEATURE_PATH__E_FEATURE = eINSTANCE.getFeaturePath_EFeature();

		/**
		 * The meta object literal for the '<em><b>PathRootItemType</b></em>' feature.
		 * @generated
		 */
		EAttribute FEATURE_PATH__PATH_ROOT_ITEM_TYPE = eINSTANCE.getFeaturePath_PathRootItemType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.PseudoVariable <em>PseudoVariable</em>}' EClass.
		 * @generated
		 */
		EClass PSEUDO_VARIABLE = eINSTANCE.getPseudoVariable();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute PSEUDO_VARIABLE__NAME = eINSTANCE.getPseudoVariable_Name();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.ItemTypePseudoVariable <em>ItemTypePseudoVariable</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_TYPE_PSEUDO_VARIABLE = eINSTANCE.getItemTypePseudoVariable();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_TYPE_PSEUDO_VARIABLE__FEATURE = eINSTANCE.getItemTypePseudoVariable_Feature();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunction <em>ScalarFunction</em>}' EClass.
		 * @generated
		 */
		EClass SCALAR_FUNCTION = eINSTANCE.getScalarFunction();

		/**
		 * The meta object literal for the '<em><b>Function</b></em>' feature.
		 * @generated
		 */
		EAttribute SCALAR_FUNCTION__FUNCTION = eINSTANCE.getScalarFunction_Function();

		/**
		 * The meta object literal for the '<em><b>Args</b></em>' feature.
		 * @generated
		 */
		EReference SCALAR_FUNCTION__ARGS = eINSTANCE.getScalarFunction_Args();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IScalarFunction <em>ScalarFunctionFacade</em>}' EClass.
		 * @generated
		 */
		EClass SCALAR_FUNCTION_FACADE = eINSTANCE.getScalarFunctionFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.NumericScalarFunction <em>NumericScalarFunction</em>}' EClass.
		 * @generated
		 */
		EClass NUMERIC_SCALAR_FUNCTION = eINSTANCE.getNumericScalarFunction();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunction <em>AggregateFunction</em>}' EClass.
		 * @generated
		 */
		EClass AGGREGATE_FUNCTION = eINSTANCE.getAggregateFunction();

		/**
		 * The meta object literal for the '<em><b>Function</b></em>' feature.
		 * @generated
		 */
		EAttribute AGGREGATE_FUNCTION__FUNCTION = eINSTANCE.getAggregateFunction_Function();

		/**
		 * The meta object literal for the '<em><b>Field</b></em>' feature.
		 * @generated
		 */
		EReference AGGREGATE_FUNCTION__FIELD = eINSTANCE.getAggregateFunction_Field();

		/**
		 * The meta object literal for the '<em><b>Distinct</b></em>' feature.
		 * @generated
		 */
		EAttribute AGGREGATE_FUNCTION__DISTINCT = eINSTANCE.getAggregateFunction_Distinct();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IAggregateFunction <em>AggregateFunctionFacade</em>}' EClass.
		 * @generated
		 */
		EClass AGGREGATE_FUNCTION_FACADE = eINSTANCE.getAggregateFunctionFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Count <em>Count</em>}' EClass.
		 * @generated
		 */
		EClass COUNT = eINSTANCE.getCount();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Predicate <em>Predicate</em>}' EClass.
		 * @generated
		 */
		EClass PREDICATE = eINSTANCE.getPredicate();

		/**
		 * The meta object literal for the '<em><b>Not</b></em>' feature.
		 * @generated
		 */
		EAttribute PREDICATE__NOT = eINSTANCE.getPredicate_Not();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IPredicate <em>PredicateFacade</em>}' EClass.
		 * @generated
		 */
		EClass PREDICATE_FACADE = eINSTANCE.getPredicateFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.SimplePredicate <em>SimplePredicate</em>}' EClass.
		 * @generated
		 */
		EClass SIMPLE_PREDICATE = eINSTANCE.getSimplePredicate();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.BasicComparison <em>BasicComparison</em>}' EClass.
		 * @generated
		 */
		EClass BASIC_COMPARISON = eINSTANCE.getBasicComparison();

		/**
		 * The meta object literal for the '<em><b>Lhs</b></em>' feature.
		 * @generated
		 */
		EReference BASIC_COMPARISON__LHS = eINSTANCE.getBasicComparison_Lhs();

		/**
		 * The meta object literal for the '<em><b>Operator</b></em>' feature.
		 * @generated
		 */
		EAttribute BASIC_COMPARISON__OPERATOR = eINSTANCE.getBasicComparison_Operator();

		/**
		 * The meta object literal for the '<em><b>Rhs</b></em>' feature.
		 * @generated
		 */
		EReference BASIC_COMPARISON__RHS = eINSTANCE.getBasicComparison_Rhs();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension <em>BasicComparisonStateExtension</em>}' EClass.
		 * @generated
		 */
		EClass BASIC_COMPARISON_STATE_EXTENSION = eINSTANCE.getBasicComparisonStateExtension();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute BASIC_COMPARISON_STATE_EXTENSION__KEY = eINSTANCE.getBasicComparisonStateExtension_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Like <em>Like</em>}' EClass.
		 * @generated
		 */
		EClass LIKE = eINSTANCE.getLike();

		/**
		 * The meta object literal for the '<em><b>Expression</b></em>' feature.
		 * @generated
		 */
		EReference LIKE__EXPRESSION = eINSTANCE.getLike_Expression();

		/**
		 * The meta object literal for the '<em><b>Pattern</b></em>' feature.
		 * @generated
		 */
		EReference LIKE__PATTERN = eINSTANCE.getLike_Pattern();

		/**
		 * The meta object literal for the '<em><b>Escape</b></em>' feature.
		 * @generated
		 */
		EReference LIKE__ESCAPE = eINSTANCE.getLike_Escape();

		/**
		 * The meta object literal for the '<em><b>IgnoreCase</b></em>' feature.
		 * @generated
		 */
		EAttribute LIKE__IGNORE_CASE = eINSTANCE.getLike_IgnoreCase();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.LikeStateExtension <em>LikeStateExtension</em>}' EClass.
		 * @generated
		 */
		EClass LIKE_STATE_EXTENSION = eINSTANCE.getLikeStateExtension();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute LIKE_STATE_EXTENSION__KEY = eINSTANCE.getLikeStateExtension_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.InList <em>InList</em>}' EClass.
		 * @generated
		 */
		EClass IN_LIST = eINSTANCE.getInList();

		/**
		 * The meta object literal for the '<em><b>Field</b></em>' feature.
		 * @generated
		 */
		EReference IN_LIST__FIELD = eINSTANCE.getInList_Field();

		/**
		 * The meta object literal for the '<em><b>Values</b></em>' feature.
		 * @generated
		 */
		EReference IN_LIST__VALUES = eINSTANCE.getInList_Values();

		/**
		 * The meta object literal for the '<em><b>InputValueSource</b></em>' feature.
		 * @generated
		 */
		EAttribute IN_LIST__INPUT_VALUE_SOURCE = eINSTANCE.getInList_InputValueSource();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.InListStateExtension <em>InListStateExtension</em>}' EClass.
		 * @generated
		 */
		EClass IN_LIST_STATE_EXTENSION = eINSTANCE.getInListStateExtension();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute IN_LIST_STATE_EXTENSION__KEY = eINSTANCE.getInListStateExtension_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsNull <em>IsNull</em>}' EClass.
		 * @generated
		 */
		EClass IS_NULL = eINSTANCE.getIsNull();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference IS_NULL__FEATURE = eINSTANCE.getIsNull_Feature();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsNullStateExtension <em>IsNullStateExtension</em>}' EClass.
		 * @generated
		 */
		EClass IS_NULL_STATE_EXTENSION = eINSTANCE.getIsNullStateExtension();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute IS_NULL_STATE_EXTENSION__KEY = eINSTANCE.getIsNullStateExtension_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsEmpty <em>IsEmpty</em>}' EClass.
		 * @generated
		 */
		EClass IS_EMPTY = eINSTANCE.getIsEmpty();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference IS_EMPTY__FEATURE = eINSTANCE.getIsEmpty_Feature();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsMissing <em>IsMissing</em>}' EClass.
		 * @generated
		 */
		EClass IS_MISSING = eINSTANCE.getIsMissing();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference IS_MISSING__FEATURE = eINSTANCE.getIsMissing_Feature();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsMemberOf <em>IsMemberOf</em>}' EClass.
		 * @generated
		 */
		EClass IS_MEMBER_OF = eINSTANCE.getIsMemberOf();

		/**
		 * The meta object literal for the '<em><b>CollectionPath</b></em>' feature.
		 * @generated
		 */
		EReference IS_MEMBER_OF__COLLECTION_PATH = eINSTANCE.getIsMemberOf_CollectionPath();

		/**
		 * The meta object literal for the '<em><b>ElementPath</b></em>' feature.
		 * @generated
		 */
		EReference IS_MEMBER_OF__ELEMENT_PATH = eINSTANCE.getIsMemberOf_ElementPath();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.IsTypeOf <em>IsTypeOf</em>}' EClass.
		 * @generated
		 */
		EClass IS_TYPE_OF = eINSTANCE.getIsTypeOf();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference IS_TYPE_OF__FEATURE = eINSTANCE.getIsTypeOf_Feature();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EReference IS_TYPE_OF__TYPE = eINSTANCE.getIsTypeOf_Type();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Exists <em>Exists</em>}' EClass.
		 * @generated
		 */
		EClass EXISTS = eINSTANCE.getExists();

		/**
		 * The meta object literal for the '<em><b>SubqueryRootItemType</b></em>' feature.
		 * @generated
		 */
		EAttribute EXISTS__SUBQUERY_ROOT_ITEM_TYPE = eINSTANCE.getExists_SubqueryRootItemType();

		/**
		 * The meta object literal for the '<em><b>LhsPath</b></em>' feature.
		 * @generated
		 */
		EReference EXISTS__LHS_PATH = eINSTANCE.getExists_LhsPath();

		/**
		 * The meta object literal for the '<em><b>RhsPath</b></em>' feature.
		 * @generated
		 */
		EReference EXISTS__RHS_PATH = eINSTANCE.getExists_RhsPath();

		/**
		 * The meta object literal for the '<em><b>SubqueryFilter</b></em>' feature.
		 * @generated
		 */
		EReference EXISTS__SUBQUERY_FILTER = eINSTANCE.getExists_SubqueryFilter();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.KeyExists <em>KeyExists</em>}' EClass.
		 * @generated
		 */
		EClass KEY_EXISTS = eINSTANCE.getKeyExists();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference KEY_EXISTS__FEATURE = eINSTANCE.getKeyExists_Feature();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute KEY_EXISTS__KEY = eINSTANCE.getKeyExists_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression <em>BinaryConditionalExpression</em>}' EClass.
		 * @generated
		 */
		EClass BINARY_CONDITIONAL_EXPRESSION = eINSTANCE.getBinaryConditionalExpression();

		/**
		 * The meta object literal for the '<em><b>Lhs</b></em>' feature.
		 * @generated
		 */
		EReference BINARY_CONDITIONAL_EXPRESSION__LHS = eINSTANCE.getBinaryConditionalExpression_Lhs();

		/**
		 * The meta object literal for the '<em><b>Operator</b></em>' feature.
		 * @generated
		 */
		EAttribute BINARY_CONDITIONAL_EXPRESSION__OPERATOR = eINSTANCE.getBinaryConditionalExpression_Operator();

		/**
		 * The meta object literal for the '<em><b>Rhs</b></em>' feature.
		 * @generated
		 */
		EReference BINARY_CONDITIONAL_EXPRESSION__RHS = eINSTANCE.getBinaryConditionalExpression_Rhs();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression <em>UnaryConditonalExpression</em>}' EClass.
		 * @generated
		 */
		EClass UNARY_CONDITONAL_EXPRESSION = eINSTANCE.getUnaryConditonalExpression();

		/**
		 * The meta object literal for the '<em><b>Predicate</b></em>' feature.
		 * @generated
		 */
		EReference UNARY_CONDITONAL_EXPRESSION__PREDICATE = eINSTANCE.getUnaryConditonalExpression_Predicate();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.Not <em>Not</em>}' EClass.
		 * @generated
		 */
		EClass NOT = eINSTANCE.getNot();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.OrderBy <em>OrderBy</em>}' EClass.
		 * @generated
		 */
		EClass ORDER_BY = eINSTANCE.getOrderBy();

		/**
		 * The meta object literal for the '<em><b>Field</b></em>' feature.
		 * @generated
		 */
		EReference ORDER_BY__FIELD = eINSTANCE.getOrderBy_Field();

		/**
		 * The meta object literal for the '<em><b>Asc</b></em>' feature.
		 * @generated
		 */
		EAttribute ORDER_BY__ASC = eINSTANCE.getOrderBy_Asc();

		/**
		 * The meta object literal for the '<em><b>UseLocale</b></em>' feature.
		 * @generated
		 */
		EAttribute ORDER_BY__USE_LOCALE = eINSTANCE.getOrderBy_UseLocale();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions <em>OrderByStateExtensions</em>}' EClass.
		 * @generated
		 */
		EClass ORDER_BY_STATE_EXTENSIONS = eINSTANCE.getOrderByStateExtensions();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute ORDER_BY_STATE_EXTENSIONS__KEY = eINSTANCE.getOrderByStateExtensions_Key();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.AstQuery <em>AstQuery</em>}' EClass.
		 * @generated
		 */
		EClass AST_QUERY = eINSTANCE.getAstQuery();

		/**
		 * The meta object literal for the '<em><b>RootItemType</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__ROOT_ITEM_TYPE = eINSTANCE.getAstQuery_RootItemType();

		/**
		 * The meta object literal for the '<em><b>RootName</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__ROOT_NAME = eINSTANCE.getAstQuery_RootName();

		/**
		 * The meta object literal for the '<em><b>ReturnItemType</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__RETURN_ITEM_TYPE = eINSTANCE.getAstQuery_ReturnItemType();

		/**
		 * The meta object literal for the '<em><b>TargetPath</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__TARGET_PATH = eINSTANCE.getAstQuery_TargetPath();

		/**
		 * The meta object literal for the '<em><b>Filter</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__FILTER = eINSTANCE.getAstQuery_Filter();

		/**
		 * The meta object literal for the '<em><b>SelectList</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__SELECT_LIST = eINSTANCE.getAstQuery_SelectList();

		/**
		 * The meta object literal for the '<em><b>GroupBys</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__GROUP_BYS = eINSTANCE.getAstQuery_GroupBys();

		/**
		 * The meta object literal for the '<em><b>Having</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__HAVING = eINSTANCE.getAstQuery_Having();

		/**
		 * The meta object literal for the '<em><b>OrderBys</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__ORDER_BYS = eINSTANCE.getAstQuery_OrderBys();

		/**
		 * The meta object literal for the '<em><b>StateExtensionOrderBys</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__STATE_EXTENSION_ORDER_BYS = eINSTANCE.getAstQuery_StateExtensionOrderBys();

		/**
		 * The meta object literal for the '<em><b>InputArgs</b></em>' feature.
		 * @generated
		 */
		EReference AST_QUERY__INPUT_ARGS = eINSTANCE.getAstQuery_InputArgs();

		/**
		 * The meta object literal for the '<em><b>Distinct</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__DISTINCT = eINSTANCE.getAstQuery_Distinct();

		/**
		 * The meta object literal for the '<em><b>ResultLimit</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__RESULT_LIMIT = eINSTANCE.getAstQuery_ResultLimit();

		/**
		 * The meta object literal for the '<em><b>MaxQueryTime</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__MAX_QUERY_TIME = eINSTANCE.getAstQuery_MaxQueryTime();

		/**
		 * The meta object literal for the '<em><b>QueryAgainstAllStreams</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__QUERY_AGAINST_ALL_STREAMS = eINSTANCE.getAstQuery_QueryAgainstAllStreams();

		/**
		 * The meta object literal for the '<em><b>ReturnTypes</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__RETURN_TYPES = eINSTANCE.getAstQuery_ReturnTypes();

		/**
		 * The meta object literal for the '<em><b>AllStreamsAndBaselines</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__ALL_STREAMS_AND_BASELINES = eINSTANCE.getAstQuery_AllStreamsAndBaselines();

		/**
		 * The meta object literal for the '<em><b>Redaction</b></em>' feature.
		 * @generated
		 */
		EAttribute AST_QUERY__REDACTION = eINSTANCE.getAstQuery_Redaction();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.ElementType <em>ElementType</em>}' EEnum.
		 * @generated
		 */
		EEnum ELEMENT_TYPE = eINSTANCE.getElementType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.BinaryOp <em>BinaryOp</em>}' EEnum.
		 * @generated
		 */
		EEnum BINARY_OP = eINSTANCE.getBinaryOp();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.ComparisonOperator <em>ComparisonOperator</em>}' EEnum.
		 * @generated
		 */
		EEnum COMPARISON_OPERATOR = eINSTANCE.getComparisonOperator();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.AggregateFunctionType <em>AggregateFunctionType</em>}' EEnum.
		 * @generated
		 */
		EEnum AGGREGATE_FUNCTION_TYPE = eINSTANCE.getAggregateFunctionType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.queryast.ScalarFunctionType <em>ScalarFunctionType</em>}' EEnum.
		 * @generated
		 */
		EEnum SCALAR_FUNCTION_TYPE = eINSTANCE.getScalarFunctionType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IItemType <em>ItemTypeValue</em>}' EDataType.
		 * @generated
		 */
		EDataType ITEM_TYPE_VALUE = eINSTANCE.getItemTypeValue();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IInListValueSource <em>InListValueSource</em>}' EDataType.
		 * @generated
		 */
		EDataType IN_LIST_VALUE_SOURCE = eINSTANCE.getInListValueSource();

		/**
		 * The meta object literal for the '{@link int[] <em>IntArray</em>}' EDataType.
		 * @generated
		 */
		EDataType INT_ARRAY = eINSTANCE.getIntArray();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IItemQuery <em>ItemQueryFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_QUERY_FACADE = eINSTANCE.getItemQueryFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IDataQuery <em>DataQueryFacade</em>}' EClass.
		 * @generated
		 */
		EClass DATA_QUERY_FACADE = eINSTANCE.getDataQueryFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IDataQuery.RedactionRule <em>RedactionRuleValue</em>}' EDataType.
		 * @generated
		 */
		EDataType REDACTION_RULE_VALUE = eINSTANCE.getRedactionRuleValue();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IStringInputArg <em>StringInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass STRING_INPUT_ARG_FACADE = eINSTANCE.getStringInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IUUIDInputArg <em>UUIDInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass UUID_INPUT_ARG_FACADE = eINSTANCE.getUUIDInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IBooleanInputArg <em>BooleanInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass BOOLEAN_INPUT_ARG_FACADE = eINSTANCE.getBooleanInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IDateTimeInputArg <em>DateTimeInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass DATE_TIME_INPUT_ARG_FACADE = eINSTANCE.getDateTimeInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.INumericInputArg <em>NumericInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass NUMERIC_INPUT_ARG_FACADE = eINSTANCE.getNumericInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IEnumInputArg <em>EnumInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass ENUM_INPUT_ARG_FACADE = eINSTANCE.getEnumInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IItemHandleInputArg <em>ItemHandleInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_HANDLE_INPUT_ARG_FACADE = eINSTANCE.getItemHandleInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IItemTypeInputArg <em>ItemTypeInputArgFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_TYPE_INPUT_ARG_FACADE = eINSTANCE.getItemTypeInputArgFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IStringLiteral <em>StringLiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass STRING_LITERAL_FACADE = eINSTANCE.getStringLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IUUIDLiteral <em>UUIDLiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass UUID_LITERAL_FACADE = eINSTANCE.getUUIDLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IBooleanLiteral <em>BooleanLiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass BOOLEAN_LITERAL_FACADE = eINSTANCE.getBooleanLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.INumericLiteral <em>NumericLiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass NUMERIC_LITERAL_FACADE = eINSTANCE.getNumericLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ast.IEnumLiteral <em>EnumLiteralFacade</em>}' EClass.
		 * @generated
		 */
		EClass ENUM_LITERAL_FACADE = eINSTANCE.getEnumLiteralFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.internal.querypath.IQueryPath <em>QueryPathFacade</em>}' EClass.
		 * @generated
		 */
		EClass QUERY_PATH_FACADE = eINSTANCE.getQueryPathFacade();
	}

} //QueryastPackage
