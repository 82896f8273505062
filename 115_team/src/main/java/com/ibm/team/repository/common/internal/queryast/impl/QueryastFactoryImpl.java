package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AggregateFunction;
import com.ibm.team.repository.common.internal.queryast.AggregateFunctionType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.BasicComparison;
import com.ibm.team.repository.common.internal.queryast.BasicComparisonStateExtension;
import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.BinaryOp;
import com.ibm.team.repository.common.internal.queryast.ComparisonOperator;
import com.ibm.team.repository.common.internal.queryast.Count;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.InListStateExtension;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.IsEmpty;
import com.ibm.team.repository.common.internal.queryast.IsMemberOf;
import com.ibm.team.repository.common.internal.queryast.IsMissing;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.IsNullStateExtension;
import com.ibm.team.repository.common.internal.queryast.IsTypeOf;
import com.ibm.team.repository.common.internal.queryast.ItemTypePseudoVariable;
import com.ibm.team.repository.common.internal.queryast.KeyExists;
import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.LikeStateExtension;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.Not;
import com.ibm.team.repository.common.internal.queryast.NumericScalarFunction;
import com.ibm.team.repository.common.internal.queryast.OrderBy;
import com.ibm.team.repository.common.internal.queryast.OrderByStateExtensions;
import com.ibm.team.repository.common.internal.queryast.PseudoVariable;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.queryast.ScalarFunctionType;
import com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression;
import com.ibm.team.repository.common.query.IDataQuery.RedactionRule;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class QueryastFactoryImpl extends EFactoryImpl implements QueryastFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static QueryastFactory init() {
		try {
			QueryastFactory theQueryastFactory = (QueryastFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.repository.queryast"); //$NON-NLS-1$
			if (theQueryastFactory != null) {
				return theQueryastFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new QueryastFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public QueryastFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case QueryastPackage.LITERAL: return (EObject)createLiteral();
			case QueryastPackage.INPUT_ARG: return (EObject)createInputArg();
			case QueryastPackage.FEATURE_PATH: return (EObject)createFeaturePath();
			case QueryastPackage.PSEUDO_VARIABLE: return (EObject)createPseudoVariable();
			case QueryastPackage.ITEM_TYPE_PSEUDO_VARIABLE: return (EObject)createItemTypePseudoVariable();
			case QueryastPackage.SCALAR_FUNCTION: return (EObject)createScalarFunction();
			case QueryastPackage.NUMERIC_SCALAR_FUNCTION: return (EObject)createNumericScalarFunction();
			case QueryastPackage.AGGREGATE_FUNCTION: return (EObject)createAggregateFunction();
			case QueryastPackage.COUNT: return (EObject)createCount();
			case QueryastPackage.BASIC_COMPARISON: return (EObject)createBasicComparison();
			case QueryastPackage.BASIC_COMPARISON_STATE_EXTENSION: return (EObject)createBasicComparisonStateExtension();
			case QueryastPackage.LIKE: return (EObject)createLike();
			case QueryastPackage.LIKE_STATE_EXTENSION: return (EObject)createLikeStateExtension();
			case QueryastPackage.IN_LIST: return (EObject)createInList();
			case QueryastPackage.IN_LIST_STATE_EXTENSION: return (EObject)createInListStateExtension();
			case QueryastPackage.IS_NULL: return (EObject)createIsNull();
			case QueryastPackage.IS_NULL_STATE_EXTENSION: return (EObject)createIsNullStateExtension();
			case QueryastPackage.IS_EMPTY: return (EObject)createIsEmpty();
			case QueryastPackage.IS_MISSING: return (EObject)createIsMissing();
			case QueryastPackage.IS_MEMBER_OF: return (EObject)createIsMemberOf();
			case QueryastPackage.IS_TYPE_OF: return (EObject)createIsTypeOf();
			case QueryastPackage.EXISTS: return (EObject)createExists();
			case QueryastPackage.KEY_EXISTS: return (EObject)createKeyExists();
			case QueryastPackage.BINARY_CONDITIONAL_EXPRESSION: return (EObject)createBinaryConditionalExpression();
			case QueryastPackage.UNARY_CONDITONAL_EXPRESSION: return (EObject)createUnaryConditonalExpression();
			case QueryastPackage.NOT: return (EObject)createNot();
			case QueryastPackage.ORDER_BY: return (EObject)createOrderBy();
			case QueryastPackage.ORDER_BY_STATE_EXTENSIONS: return (EObject)createOrderByStateExtensions();
			case QueryastPackage.AST_QUERY: return (EObject)createAstQuery();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case QueryastPackage.ELEMENT_TYPE:
				return createElementTypeFromString(eDataType, initialValue);
			case QueryastPackage.BINARY_OP:
				return createBinaryOpFromString(eDataType, initialValue);
			case QueryastPackage.COMPARISON_OPERATOR:
				return createComparisonOperatorFromString(eDataType, initialValue);
			case QueryastPackage.AGGREGATE_FUNCTION_TYPE:
				return createAggregateFunctionTypeFromString(eDataType, initialValue);
			case QueryastPackage.SCALAR_FUNCTION_TYPE:
				return createScalarFunctionTypeFromString(eDataType, initialValue);
			case QueryastPackage.ITEM_TYPE_VALUE:
				return createItemTypeValueFromString(eDataType, initialValue);
			case QueryastPackage.IN_LIST_VALUE_SOURCE:
				return createInListValueSourceFromString(eDataType, initialValue);
			case QueryastPackage.INT_ARRAY:
				return createIntArrayFromString(eDataType, initialValue);
			case QueryastPackage.REDACTION_RULE_VALUE:
				return createRedactionRuleValueFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case QueryastPackage.ELEMENT_TYPE:
				return convertElementTypeToString(eDataType, instanceValue);
			case QueryastPackage.BINARY_OP:
				return convertBinaryOpToString(eDataType, instanceValue);
			case QueryastPackage.COMPARISON_OPERATOR:
				return convertComparisonOperatorToString(eDataType, instanceValue);
			case QueryastPackage.AGGREGATE_FUNCTION_TYPE:
				return convertAggregateFunctionTypeToString(eDataType, instanceValue);
			case QueryastPackage.SCALAR_FUNCTION_TYPE:
				return convertScalarFunctionTypeToString(eDataType, instanceValue);
			case QueryastPackage.ITEM_TYPE_VALUE:
				return convertItemTypeValueToString(eDataType, instanceValue);
			case QueryastPackage.IN_LIST_VALUE_SOURCE:
				return convertInListValueSourceToString(eDataType, instanceValue);
			case QueryastPackage.INT_ARRAY:
				return convertIntArrayToString(eDataType, instanceValue);
			case QueryastPackage.REDACTION_RULE_VALUE:
				return convertRedactionRuleValueToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Literal createLiteral() {
		LiteralImpl literal = new LiteralImpl();
		return literal;
	}

	/**
	 * @generated
	 */
	public InputArg createInputArg() {
		InputArgImpl inputArg = new InputArgImpl();
		return inputArg;
	}

	/**
	 * @generated
	 */
	public FeaturePath createFeaturePath() {
		FeaturePathImpl featurePath = new FeaturePathImpl();
		return featurePath;
	}

	/**
	 * @generated
	 */
	public PseudoVariable createPseudoVariable() {
		PseudoVariableImpl pseudoVariable = new PseudoVariableImpl();
		return pseudoVariable;
	}

	/**
	 * @generated
	 */
	public ItemTypePseudoVariable createItemTypePseudoVariable() {
		ItemTypePseudoVariableImpl itemTypePseudoVariable = new ItemTypePseudoVariableImpl();
		return itemTypePseudoVariable;
	}

	/**
	 * @generated
	 */
	public ScalarFunction createScalarFunction() {
		ScalarFunctionImpl scalarFunction = new ScalarFunctionImpl();
		return scalarFunction;
	}

	/**
	 * @generated
	 */
	public NumericScalarFunction createNumericScalarFunction() {
		NumericScalarFunctionImpl numericScalarFunction = new NumericScalarFunctionImpl();
		return numericScalarFunction;
	}

	/**
	 * @generated
	 */
	public AggregateFunction createAggregateFunction() {
		AggregateFunctionImpl aggregateFunction = new AggregateFunctionImpl();
		return aggregateFunction;
	}

	/**
	 * @generated
	 */
	public Count createCount() {
		CountImpl count = new CountImpl();
		return count;
	}

	/**
	 * @generated
	 */
	public BasicComparison createBasicComparison() {
		BasicComparisonImpl basicComparison = new BasicComparisonImpl();
		return basicComparison;
	}

	/**
	 * @generated
	 */
	public BasicComparisonStateExtension createBasicComparisonStateExtension() {
		BasicComparisonStateExtensionImpl basicComparisonStateExtension = new BasicComparisonStateExtensionImpl();
		return basicComparisonStateExtension;
	}

	/**
	 * @generated
	 */
	public Like createLike() {
		LikeImpl like = new LikeImpl();
		return like;
	}

	/**
	 * @generated
	 */
	public LikeStateExtension createLikeStateExtension() {
		LikeStateExtensionImpl likeStateExtension = new LikeStateExtensionImpl();
		return likeStateExtension;
	}

	/**
	 * @generated
	 */
	public InList createInList() {
		InListImpl inList = new InListImpl();
		return inList;
	}

	/**
	 * @generated
	 */
	public InListStateExtension createInListStateExtension() {
		InListStateExtensionImpl inListStateExtension = new InListStateExtensionImpl();
		return inListStateExtension;
	}

	/**
	 * @generated
	 */
	public IsNull createIsNull() {
		IsNullImpl isNull = new IsNullImpl();
		return isNull;
	}

	/**
	 * @generated
	 */
	public IsNullStateExtension createIsNullStateExtension() {
		IsNullStateExtensionImpl isNullStateExtension = new IsNullStateExtensionImpl();
		return isNullStateExtension;
	}

	/**
	 * @generated
	 */
	public IsEmpty createIsEmpty() {
		IsEmptyImpl isEmpty = new IsEmptyImpl();
		return isEmpty;
	}

	/**
	 * @generated
	 */
	public IsMissing createIsMissing() {
		IsMissingImpl isMissing = new IsMissingImpl();
		return isMissing;
	}

	/**
	 * @generated
	 */
	public IsMemberOf createIsMemberOf() {
		IsMemberOfImpl isMemberOf = new IsMemberOfImpl();
		return isMemberOf;
	}

	/**
	 * @generated
	 */
	public IsTypeOf createIsTypeOf() {
		IsTypeOfImpl isTypeOf = new IsTypeOfImpl();
		return isTypeOf;
	}

	/**
	 * @generated
	 */
	public Exists createExists() {
		ExistsImpl exists = new ExistsImpl();
		return exists;
	}

	/**
	 * @generated
	 */
	public KeyExists createKeyExists() {
		KeyExistsImpl keyExists = new KeyExistsImpl();
		return keyExists;
	}

	/**
	 * @generated
	 */
	public BinaryConditionalExpression createBinaryConditionalExpression() {
		BinaryConditionalExpressionImpl binaryConditionalExpression = new BinaryConditionalExpressionImpl();
		return binaryConditionalExpression;
	}

	/**
	 * @generated
	 */
	public UnaryConditonalExpression createUnaryConditonalExpression() {
		UnaryConditonalExpressionImpl unaryConditonalExpression = new UnaryConditonalExpressionImpl();
		return unaryConditonalExpression;
	}

	/**
	 * @generated
	 */
	public Not createNot() {
		NotImpl not = new NotImpl();
		return not;
	}

	/**
	 * @generated
	 */
	public OrderBy createOrderBy() {
		OrderByImpl orderBy = new OrderByImpl();
		return orderBy;
	}

	/**
	 * @generated
	 */
	public OrderByStateExtensions createOrderByStateExtensions() {
		OrderByStateExtensionsImpl orderByStateExtensions = new OrderByStateExtensionsImpl();
		return orderByStateExtensions;
	}

	/**
	 * @generated
	 */
	public AstQuery createAstQuery() {
		AstQueryImpl astQuery = new AstQueryImpl();
		return astQuery;
	}

	/**
	 * @generated
	 */
	public ElementType createElementTypeFromString(EDataType eDataType, String initialValue) {
		ElementType result = ElementType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertElementTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public BinaryOp createBinaryOpFromString(EDataType eDataType, String initialValue) {
		BinaryOp result = BinaryOp.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertBinaryOpToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public ComparisonOperator createComparisonOperatorFromString(EDataType eDataType, String initialValue) {
		ComparisonOperator result = ComparisonOperator.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertComparisonOperatorToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public AggregateFunctionType createAggregateFunctionTypeFromString(EDataType eDataType, String initialValue) {
		AggregateFunctionType result = AggregateFunctionType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertAggregateFunctionTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public ScalarFunctionType createScalarFunctionTypeFromString(EDataType eDataType, String initialValue) {
		ScalarFunctionType result = ScalarFunctionType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertScalarFunctionTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public IItemType createItemTypeValueFromString(EDataType eDataType, String initialValue) {
		return (IItemType)super.createFromString(eDataType, initialValue);
	}

	/**
	 * @generated
	 */
	public String convertItemTypeValueToString(EDataType eDataType, Object instanceValue) {
		return super.convertToString(eDataType, instanceValue);
	}

	/**
	 * @generated
	 */
	public IInListValueSource createInListValueSourceFromString(EDataType eDataType, String initialValue) {
		return (IInListValueSource)super.createFromString(eDataType, initialValue);
	}

	/**
	 * @generated
	 */
	public String convertInListValueSourceToString(EDataType eDataType, Object instanceValue) {
		return super.convertToString(eDataType, instanceValue);
	}

	/**
	 * @generated
	 */
	public int[] createIntArrayFromString(EDataType eDataType, String initialValue) {
		return (int[])super.createFromString(eDataType, initialValue);
	}

	/**
	 * @generated
	 */
	public String convertIntArrayToString(EDataType eDataType, Object instanceValue) {
		return super.convertToString(eDataType, instanceValue);
	}

	/**
	 * @generated
	 */
	public RedactionRule createRedactionRuleValueFromString(EDataType eDataType, String initialValue) {
		return (RedactionRule)super.createFromString(eDataType, initialValue);
	}

	/**
	 * @generated
	 */
	public String convertRedactionRuleValueToString(EDataType eDataType, Object instanceValue) {
		return super.convertToString(eDataType, instanceValue);
	}

	/**
	 * @generated
	 */
	public QueryastPackage getQueryastPackage() {
		return (QueryastPackage)getEPackage();
	}
} //QueryastFactoryImpl
