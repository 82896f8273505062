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
import com.ibm.team.repository.common.internal.queryast.FilterElement;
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
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.PseudoVariable;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.queryast.ScalarFunctionType;
import com.ibm.team.repository.common.internal.queryast.SelectionElement;
import com.ibm.team.repository.common.internal.queryast.SimplePredicate;
import com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQuery.RedactionRule;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IBooleanLiteral;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IEnumLiteral;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.ILiteral;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.INumericLiteral;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IScalarFunction;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IStringLiteral;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDLiteral;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class QueryastPackageImpl extends EPackageImpl implements QueryastPackage {
	/**
	 * @generated
	 */
	private EClass filterElementEClass = null;

	/**
	 * @generated
	 */
	private EClass selectionElementEClass = null;

	/**
	 * @generated
	 */
	private EClass selectionElementFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass queryDataElementEClass = null;

	/**
	 * @generated
	 */
	private EClass literalEClass = null;

	/**
	 * @generated
	 */
	private EClass literalFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass inputArgEClass = null;

	/**
	 * @generated
	 */
	private EClass inputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass featurePathEClass = null;

	/**
	 * @generated
	 */
	private EClass pseudoVariableEClass = null;

	/**
	 * @generated
	 */
	private EClass itemTypePseudoVariableEClass = null;

	/**
	 * @generated
	 */
	private EClass scalarFunctionEClass = null;

	/**
	 * @generated
	 */
	private EClass scalarFunctionFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass numericScalarFunctionEClass = null;

	/**
	 * @generated
	 */
	private EClass aggregateFunctionEClass = null;

	/**
	 * @generated
	 */
	private EClass aggregateFunctionFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass countEClass = null;

	/**
	 * @generated
	 */
	private EClass predicateEClass = null;

	/**
	 * @generated
	 */
	private EClass predicateFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass simplePredicateEClass = null;

	/**
	 * @generated
	 */
	private EClass basicComparisonEClass = null;

	/**
	 * @generated
	 */
	private EClass basicComparisonStateExtensionEClass = null;

	/**
	 * @generated
	 */
	private EClass likeEClass = null;

	/**
	 * @generated
	 */
	private EClass likeStateExtensionEClass = null;

	/**
	 * @generated
	 */
	private EClass inListEClass = null;

	/**
	 * @generated
	 */
	private EClass inListStateExtensionEClass = null;

	/**
	 * @generated
	 */
	private EClass isNullEClass = null;

	/**
	 * @generated
	 */
	private EClass isNullStateExtensionEClass = null;

	/**
	 * @generated
	 */
	private EClass isEmptyEClass = null;

	/**
	 * @generated
	 */
	private EClass isMissingEClass = null;

	/**
	 * @generated
	 */
	private EClass isMemberOfEClass = null;

	/**
	 * @generated
	 */
	private EClass isTypeOfEClass = null;

	/**
	 * @generated
	 */
	private EClass existsEClass = null;

	/**
	 * @generated
	 */
	private EClass keyExistsEClass = null;

	/**
	 * @generated
	 */
	private EClass binaryConditionalExpressionEClass = null;

	/**
	 * @generated
	 */
	private EClass unaryConditonalExpressionEClass = null;

	/**
	 * @generated
	 */
	private EClass notEClass = null;

	/**
	 * @generated
	 */
	private EClass orderByEClass = null;

	/**
	 * @generated
	 */
	private EClass orderByStateExtensionsEClass = null;

	/**
	 * @generated
	 */
	private EClass astQueryEClass = null;

	/**
	 * @generated
	 */
	private EEnum elementTypeEEnum = null;

	/**
	 * @generated
	 */
	private EEnum binaryOpEEnum = null;

	/**
	 * @generated
	 */
	private EEnum comparisonOperatorEEnum = null;

	/**
	 * @generated
	 */
	private EEnum aggregateFunctionTypeEEnum = null;

	/**
	 * @generated
	 */
	private EEnum scalarFunctionTypeEEnum = null;

	/**
	 * @generated
	 */
	private EDataType itemTypeValueEDataType = null;

	/**
	 * @generated
	 */
	private EDataType inListValueSourceEDataType = null;

	/**
	 * @generated
	 */
	private EDataType intArrayEDataType = null;

	/**
	 * @generated
	 */
	private EClass itemQueryFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass dataQueryFacadeEClass = null;

	/**
	 * @generated
	 */
	private EDataType redactionRuleValueEDataType = null;

	/**
	 * @generated
	 */
	private EClass stringInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass uuidinputargfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass booleanInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass dateTimeInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass numericInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass enumInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemHandleInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemTypeInputArgFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass stringLiteralFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass uuidliteralfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass booleanLiteralFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass numericLiteralFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass enumLiteralFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass queryPathFacadeEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private QueryastPackageImpl() {
		super(eNS_URI, QueryastFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static QueryastPackage init() {
		if (isInited) return (QueryastPackage)EPackage.Registry.INSTANCE.getEPackage(QueryastPackage.eNS_URI);

		QueryastPackageImpl theQueryastPackage = (QueryastPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof QueryastPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new QueryastPackageImpl());

		isInited = true;

		theQueryastPackage.createPackageContents();
		theQueryastPackage.initializePackageContents();
		theQueryastPackage.freeze();

		EPackage.Registry.INSTANCE.put(QueryastPackage.eNS_URI, theQueryastPackage);
		return theQueryastPackage;
	}

	/**
	 * @generated
	 */
	public EClass getFilterElement() {
		return filterElementEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSelectionElement() {
		return selectionElementEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSelectionElementFacade() {
		return selectionElementFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getQueryDataElement() {
		return queryDataElementEClass;
	}

	/**
	 * @generated
	 */
	public EClass getLiteral() {
		return literalEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getLiteral_Kind() {
		return (EAttribute)literalEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getLiteral_StringValue() {
		return (EAttribute)literalEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getLiteralFacade() {
		return literalFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getInputArg() {
		return inputArgEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getInputArg_Num() {
		return (EAttribute)inputArgEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getInputArg_Kind() {
		return (EAttribute)inputArgEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getInputArgFacade() {
		return inputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getFeaturePath() {
		return featurePathEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getFeaturePath_Path() {
		return (EAttribute)featurePathEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getFeaturePath_Kind() {
		return (EAttribute)featurePathEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getFeaturePath_EFeature() {
		return (EReference)featurePathEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getFeaturePath_PathRootItemType() {
		return (EAttribute)featurePathEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getPseudoVariable() {
		return pseudoVariableEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getPseudoVariable_Name() {
		return (EAttribute)pseudoVariableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getItemTypePseudoVariable() {
		return itemTypePseudoVariableEClass;
	}

	/**
	 * @generated
	 */
	public EReference getItemTypePseudoVariable_Feature() {
		return (EReference)itemTypePseudoVariableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getScalarFunction() {
		return scalarFunctionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getScalarFunction_Function() {
		return (EAttribute)scalarFunctionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getScalarFunction_Args() {
		return (EReference)scalarFunctionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getScalarFunctionFacade() {
		return scalarFunctionFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getNumericScalarFunction() {
		return numericScalarFunctionEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAggregateFunction() {
		return aggregateFunctionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getAggregateFunction_Function() {
		return (EAttribute)aggregateFunctionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getAggregateFunction_Field() {
		return (EReference)aggregateFunctionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getAggregateFunction_Distinct() {
		return (EAttribute)aggregateFunctionEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getAggregateFunctionFacade() {
		return aggregateFunctionFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getCount() {
		return countEClass;
	}

	/**
	 * @generated
	 */
	public EClass getPredicate() {
		return predicateEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getPredicate_Not() {
		return (EAttribute)predicateEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getPredicateFacade() {
		return predicateFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getSimplePredicate() {
		return simplePredicateEClass;
	}

	/**
	 * @generated
	 */
	public EClass getBasicComparison() {
		return basicComparisonEClass;
	}

	/**
	 * @generated
	 */
	public EReference getBasicComparison_Lhs() {
		return (EReference)basicComparisonEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getBasicComparison_Operator() {
		return (EAttribute)basicComparisonEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getBasicComparison_Rhs() {
		return (EReference)basicComparisonEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getBasicComparisonStateExtension() {
		return basicComparisonStateExtensionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getBasicComparisonStateExtension_Key() {
		return (EAttribute)basicComparisonStateExtensionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getLike() {
		return likeEClass;
	}

	/**
	 * @generated
	 */
	public EReference getLike_Expression() {
		return (EReference)likeEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getLike_Pattern() {
		return (EReference)likeEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getLike_Escape() {
		return (EReference)likeEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getLike_IgnoreCase() {
		return (EAttribute)likeEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getLikeStateExtension() {
		return likeStateExtensionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getLikeStateExtension_Key() {
		return (EAttribute)likeStateExtensionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getInList() {
		return inListEClass;
	}

	/**
	 * @generated
	 */
	public EReference getInList_Field() {
		return (EReference)inListEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getInList_Values() {
		return (EReference)inListEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getInList_InputValueSource() {
		return (EAttribute)inListEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getInListStateExtension() {
		return inListStateExtensionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getInListStateExtension_Key() {
		return (EAttribute)inListStateExtensionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getIsNull() {
		return isNullEClass;
	}

	/**
	 * @generated
	 */
	public EReference getIsNull_Feature() {
		return (EReference)isNullEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getIsNullStateExtension() {
		return isNullStateExtensionEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getIsNullStateExtension_Key() {
		return (EAttribute)isNullStateExtensionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getIsEmpty() {
		return isEmptyEClass;
	}

	/**
	 * @generated
	 */
	public EReference getIsEmpty_Feature() {
		return (EReference)isEmptyEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getIsMissing() {
		return isMissingEClass;
	}

	/**
	 * @generated
	 */
	public EReference getIsMissing_Feature() {
		return (EReference)isMissingEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getIsMemberOf() {
		return isMemberOfEClass;
	}

	/**
	 * @generated
	 */
	public EReference getIsMemberOf_CollectionPath() {
		return (EReference)isMemberOfEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getIsMemberOf_ElementPath() {
		return (EReference)isMemberOfEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getIsTypeOf() {
		return isTypeOfEClass;
	}

	/**
	 * @generated
	 */
	public EReference getIsTypeOf_Feature() {
		return (EReference)isTypeOfEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getIsTypeOf_Type() {
		return (EReference)isTypeOfEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getExists() {
		return existsEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getExists_SubqueryRootItemType() {
		return (EAttribute)existsEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getExists_LhsPath() {
		return (EReference)existsEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getExists_RhsPath() {
		return (EReference)existsEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getExists_SubqueryFilter() {
		return (EReference)existsEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getKeyExists() {
		return keyExistsEClass;
	}

	/**
	 * @generated
	 */
	public EReference getKeyExists_Feature() {
		return (EReference)keyExistsEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getKeyExists_Key() {
		return (EAttribute)keyExistsEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getBinaryConditionalExpression() {
		return binaryConditionalExpressionEClass;
	}

	/**
	 * @generated
	 */
	public EReference getBinaryConditionalExpression_Lhs() {
		return (EReference)binaryConditionalExpressionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getBinaryConditionalExpression_Operator() {
		return (EAttribute)binaryConditionalExpressionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getBinaryConditionalExpression_Rhs() {
		return (EReference)binaryConditionalExpressionEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getUnaryConditonalExpression() {
		return unaryConditonalExpressionEClass;
	}

	/**
	 * @generated
	 */
	public EReference getUnaryConditonalExpression_Predicate() {
		return (EReference)unaryConditonalExpressionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getNot() {
		return notEClass;
	}

	/**
	 * @generated
	 */
	public EClass getOrderBy() {
		return orderByEClass;
	}

	/**
	 * @generated
	 */
	public EReference getOrderBy_Field() {
		return (EReference)orderByEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getOrderBy_Asc() {
		return (EAttribute)orderByEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getOrderBy_UseLocale() {
		return (EAttribute)orderByEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getOrderByStateExtensions() {
		return orderByStateExtensionsEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getOrderByStateExtensions_Key() {
		return (EAttribute)orderByStateExtensionsEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getAstQuery() {
		return astQueryEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_RootItemType() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_RootName() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_ReturnItemType() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_TargetPath() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_Filter() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_SelectList() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_GroupBys() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_Having() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_OrderBys() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_StateExtensionOrderBys() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(9);
	}

	/**
	 * @generated
	 */
	public EReference getAstQuery_InputArgs() {
		return (EReference)astQueryEClass.getEStructuralFeatures().get(10);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_Distinct() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(11);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_ResultLimit() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(12);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_MaxQueryTime() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(13);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_QueryAgainstAllStreams() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(14);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_ReturnTypes() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(15);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_AllStreamsAndBaselines() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(16);
	}

	/**
	 * @generated
	 */
	public EAttribute getAstQuery_Redaction() {
		return (EAttribute)astQueryEClass.getEStructuralFeatures().get(17);
	}

	/**
	 * @generated
	 */
	public EEnum getElementType() {
		return elementTypeEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getBinaryOp() {
		return binaryOpEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getComparisonOperator() {
		return comparisonOperatorEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getAggregateFunctionType() {
		return aggregateFunctionTypeEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getScalarFunctionType() {
		return scalarFunctionTypeEEnum;
	}

	/**
	 * @generated
	 */
	public EDataType getItemTypeValue() {
		return itemTypeValueEDataType;
	}

	/**
	 * @generated
	 */
	public EDataType getInListValueSource() {
		return inListValueSourceEDataType;
	}

	/**
	 * @generated
	 */
	public EDataType getIntArray() {
		return intArrayEDataType;
	}

	/**
	 * @generated
	 */
	public EClass getItemQueryFacade() {
		return itemQueryFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getDataQueryFacade() {
		return dataQueryFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EDataType getRedactionRuleValue() {
		return redactionRuleValueEDataType;
	}

	/**
	 * @generated
	 */
	public EClass getStringInputArgFacade() {
		return stringInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUUIDInputArgFacade() {
		return uuidinputargfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getBooleanInputArgFacade() {
		return booleanInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getDateTimeInputArgFacade() {
		return dateTimeInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getNumericInputArgFacade() {
		return numericInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getEnumInputArgFacade() {
		return enumInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemHandleInputArgFacade() {
		return itemHandleInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemTypeInputArgFacade() {
		return itemTypeInputArgFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getStringLiteralFacade() {
		return stringLiteralFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUUIDLiteralFacade() {
		return uuidliteralfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getBooleanLiteralFacade() {
		return booleanLiteralFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getNumericLiteralFacade() {
		return numericLiteralFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getEnumLiteralFacade() {
		return enumLiteralFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getQueryPathFacade() {
		return queryPathFacadeEClass;
	}

	/**
	 * @generated
	 */
	public QueryastFactory getQueryastFactory() {
		return (QueryastFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		filterElementEClass = createEClass(FILTER_ELEMENT);
		selectionElementEClass = createEClass(SELECTION_ELEMENT);
		selectionElementFacadeEClass = createEClass(SELECTION_ELEMENT_FACADE);
		queryDataElementEClass = createEClass(QUERY_DATA_ELEMENT);
		literalEClass = createEClass(LITERAL);
		createEAttribute(literalEClass, LITERAL__KIND);
		createEAttribute(literalEClass, LITERAL__STRING_VALUE);
		literalFacadeEClass = createEClass(LITERAL_FACADE);
		inputArgEClass = createEClass(INPUT_ARG);
		createEAttribute(inputArgEClass, INPUT_ARG__NUM);
		createEAttribute(inputArgEClass, INPUT_ARG__KIND);
		inputArgFacadeEClass = createEClass(INPUT_ARG_FACADE);
		featurePathEClass = createEClass(FEATURE_PATH);
		createEAttribute(featurePathEClass, FEATURE_PATH__PATH);
		createEAttribute(featurePathEClass, FEATURE_PATH__KIND);
		createEReference(featurePathEClass, FEATURE_PATH__E_FEATURE);
		createEAttribute(featurePathEClass, FEATURE_PATH__PATH_ROOT_ITEM_TYPE);
		pseudoVariableEClass = createEClass(PSEUDO_VARIABLE);
		createEAttribute(pseudoVariableEClass, PSEUDO_VARIABLE__NAME);
		itemTypePseudoVariableEClass = createEClass(ITEM_TYPE_PSEUDO_VARIABLE);
		createEReference(itemTypePseudoVariableEClass, ITEM_TYPE_PSEUDO_VARIABLE__FEATURE);
		scalarFunctionEClass = createEClass(SCALAR_FUNCTION);
		createEAttribute(scalarFunctionEClass, SCALAR_FUNCTION__FUNCTION);
		createEReference(scalarFunctionEClass, SCALAR_FUNCTION__ARGS);
		scalarFunctionFacadeEClass = createEClass(SCALAR_FUNCTION_FACADE);
		numericScalarFunctionEClass = createEClass(NUMERIC_SCALAR_FUNCTION);
		aggregateFunctionEClass = createEClass(AGGREGATE_FUNCTION);
		createEAttribute(aggregateFunctionEClass, AGGREGATE_FUNCTION__FUNCTION);
		createEReference(aggregateFunctionEClass, AGGREGATE_FUNCTION__FIELD);
		createEAttribute(aggregateFunctionEClass, AGGREGATE_FUNCTION__DISTINCT);
		aggregateFunctionFacadeEClass = createEClass(AGGREGATE_FUNCTION_FACADE);
		countEClass = createEClass(COUNT);
		predicateEClass = createEClass(PREDICATE);
		createEAttribute(predicateEClass, PREDICATE__NOT);
		predicateFacadeEClass = createEClass(PREDICATE_FACADE);
		simplePredicateEClass = createEClass(SIMPLE_PREDICATE);
		basicComparisonEClass = createEClass(BASIC_COMPARISON);
		createEReference(basicComparisonEClass, BASIC_COMPARISON__LHS);
		createEAttribute(basicComparisonEClass, BASIC_COMPARISON__OPERATOR);
		createEReference(basicComparisonEClass, BASIC_COMPARISON__RHS);
		basicComparisonStateExtensionEClass = createEClass(BASIC_COMPARISON_STATE_EXTENSION);
		createEAttribute(basicComparisonStateExtensionEClass, BASIC_COMPARISON_STATE_EXTENSION__KEY);
		likeEClass = createEClass(LIKE);
		createEReference(likeEClass, LIKE__EXPRESSION);
		createEReference(likeEClass, LIKE__PATTERN);
		createEReference(likeEClass, LIKE__ESCAPE);
		createEAttribute(likeEClass, LIKE__IGNORE_CASE);
		likeStateExtensionEClass = createEClass(LIKE_STATE_EXTENSION);
		createEAttribute(likeStateExtensionEClass, LIKE_STATE_EXTENSION__KEY);
		inListEClass = createEClass(IN_LIST);
		createEReference(inListEClass, IN_LIST__FIELD);
		createEReference(inListEClass, IN_LIST__VALUES);
		createEAttribute(inListEClass, IN_LIST__INPUT_VALUE_SOURCE);
		inListStateExtensionEClass = createEClass(IN_LIST_STATE_EXTENSION);
		createEAttribute(inListStateExtensionEClass, IN_LIST_STATE_EXTENSION__KEY);
		isNullEClass = createEClass(IS_NULL);
		createEReference(isNullEClass, IS_NULL__FEATURE);
		isNullStateExtensionEClass = createEClass(IS_NULL_STATE_EXTENSION);
		createEAttribute(isNullStateExtensionEClass, IS_NULL_STATE_EXTENSION__KEY);
		isEmptyEClass = createEClass(IS_EMPTY);
		createEReference(isEmptyEClass, IS_EMPTY__FEATURE);
		isMissingEClass = createEClass(IS_MISSING);
		createEReference(isMissingEClass, IS_MISSING__FEATURE);
		isMemberOfEClass = createEClass(IS_MEMBER_OF);
		createEReference(isMemberOfEClass, IS_MEMBER_OF__COLLECTION_PATH);
		createEReference(isMemberOfEClass, IS_MEMBER_OF__ELEMENT_PATH);
		isTypeOfEClass = createEClass(IS_TYPE_OF);
		createEReference(isTypeOfEClass, IS_TYPE_OF__FEATURE);
		createEReference(isTypeOfEClass, IS_TYPE_OF__TYPE);
		existsEClass = createEClass(EXISTS);
		createEAttribute(existsEClass, EXISTS__SUBQUERY_ROOT_ITEM_TYPE);
		createEReference(existsEClass, EXISTS__LHS_PATH);
		createEReference(existsEClass, EXISTS__RHS_PATH);
		createEReference(existsEClass, EXISTS__SUBQUERY_FILTER);
		keyExistsEClass = createEClass(KEY_EXISTS);
		createEReference(keyExistsEClass, KEY_EXISTS__FEATURE);
		createEAttribute(keyExistsEClass, KEY_EXISTS__KEY);
		binaryConditionalExpressionEClass = createEClass(BINARY_CONDITIONAL_EXPRESSION);
		createEReference(binaryConditionalExpressionEClass, BINARY_CONDITIONAL_EXPRESSION__LHS);
		createEAttribute(binaryConditionalExpressionEClass, BINARY_CONDITIONAL_EXPRESSION__OPERATOR);
		createEReference(binaryConditionalExpressionEClass, BINARY_CONDITIONAL_EXPRESSION__RHS);
		unaryConditonalExpressionEClass = createEClass(UNARY_CONDITONAL_EXPRESSION);
		createEReference(unaryConditonalExpressionEClass, UNARY_CONDITONAL_EXPRESSION__PREDICATE);
		notEClass = createEClass(NOT);
		orderByEClass = createEClass(ORDER_BY);
		createEReference(orderByEClass, ORDER_BY__FIELD);
		createEAttribute(orderByEClass, ORDER_BY__ASC);
		createEAttribute(orderByEClass, ORDER_BY__USE_LOCALE);
		orderByStateExtensionsEClass = createEClass(ORDER_BY_STATE_EXTENSIONS);
		createEAttribute(orderByStateExtensionsEClass, ORDER_BY_STATE_EXTENSIONS__KEY);
		astQueryEClass = createEClass(AST_QUERY);
		createEAttribute(astQueryEClass, AST_QUERY__ROOT_ITEM_TYPE);
		createEAttribute(astQueryEClass, AST_QUERY__ROOT_NAME);
		createEAttribute(astQueryEClass, AST_QUERY__RETURN_ITEM_TYPE);
		createEReference(astQueryEClass, AST_QUERY__TARGET_PATH);
		createEReference(astQueryEClass, AST_QUERY__FILTER);
		createEReference(astQueryEClass, AST_QUERY__SELECT_LIST);
		createEReference(astQueryEClass, AST_QUERY__GROUP_BYS);
		createEReference(astQueryEClass, AST_QUERY__HAVING);
		createEReference(astQueryEClass, AST_QUERY__ORDER_BYS);
		createEReference(astQueryEClass, AST_QUERY__STATE_EXTENSION_ORDER_BYS);
		createEReference(astQueryEClass, AST_QUERY__INPUT_ARGS);
		createEAttribute(astQueryEClass, AST_QUERY__DISTINCT);
		createEAttribute(astQueryEClass, AST_QUERY__RESULT_LIMIT);
		createEAttribute(astQueryEClass, AST_QUERY__MAX_QUERY_TIME);
		createEAttribute(astQueryEClass, AST_QUERY__QUERY_AGAINST_ALL_STREAMS);
		createEAttribute(astQueryEClass, AST_QUERY__RETURN_TYPES);
		createEAttribute(astQueryEClass, AST_QUERY__ALL_STREAMS_AND_BASELINES);
		createEAttribute(astQueryEClass, AST_QUERY__REDACTION);
		elementTypeEEnum = createEEnum(ELEMENT_TYPE);
		binaryOpEEnum = createEEnum(BINARY_OP);
		comparisonOperatorEEnum = createEEnum(COMPARISON_OPERATOR);
		aggregateFunctionTypeEEnum = createEEnum(AGGREGATE_FUNCTION_TYPE);
		scalarFunctionTypeEEnum = createEEnum(SCALAR_FUNCTION_TYPE);
		itemTypeValueEDataType = createEDataType(ITEM_TYPE_VALUE);
		inListValueSourceEDataType = createEDataType(IN_LIST_VALUE_SOURCE);
		intArrayEDataType = createEDataType(INT_ARRAY);
		itemQueryFacadeEClass = createEClass(ITEM_QUERY_FACADE);
		dataQueryFacadeEClass = createEClass(DATA_QUERY_FACADE);
		redactionRuleValueEDataType = createEDataType(REDACTION_RULE_VALUE);
		stringInputArgFacadeEClass = createEClass(STRING_INPUT_ARG_FACADE);
		uuidinputargfacadeEClass = createEClass(UUID_INPUT_ARG_FACADE);
		booleanInputArgFacadeEClass = createEClass(BOOLEAN_INPUT_ARG_FACADE);
		dateTimeInputArgFacadeEClass = createEClass(DATE_TIME_INPUT_ARG_FACADE);
		numericInputArgFacadeEClass = createEClass(NUMERIC_INPUT_ARG_FACADE);
		enumInputArgFacadeEClass = createEClass(ENUM_INPUT_ARG_FACADE);
		itemHandleInputArgFacadeEClass = createEClass(ITEM_HANDLE_INPUT_ARG_FACADE);
		itemTypeInputArgFacadeEClass = createEClass(ITEM_TYPE_INPUT_ARG_FACADE);
		stringLiteralFacadeEClass = createEClass(STRING_LITERAL_FACADE);
		uuidliteralfacadeEClass = createEClass(UUID_LITERAL_FACADE);
		booleanLiteralFacadeEClass = createEClass(BOOLEAN_LITERAL_FACADE);
		numericLiteralFacadeEClass = createEClass(NUMERIC_LITERAL_FACADE);
		enumLiteralFacadeEClass = createEClass(ENUM_LITERAL_FACADE);
		queryPathFacadeEClass = createEClass(QUERY_PATH_FACADE);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		selectionElementEClass.getESuperTypes().add(this.getSelectionElementFacade());
		queryDataElementEClass.getESuperTypes().add(this.getFilterElement());
		queryDataElementEClass.getESuperTypes().add(this.getSelectionElement());
		literalEClass.getESuperTypes().add(this.getQueryDataElement());
		literalEClass.getESuperTypes().add(this.getLiteralFacade());
		literalEClass.getESuperTypes().add(this.getStringLiteralFacade());
		literalEClass.getESuperTypes().add(this.getUUIDLiteralFacade());
		literalEClass.getESuperTypes().add(this.getBooleanLiteralFacade());
		literalEClass.getESuperTypes().add(this.getNumericLiteralFacade());
		literalEClass.getESuperTypes().add(this.getEnumLiteralFacade());
		inputArgEClass.getESuperTypes().add(this.getQueryDataElement());
		inputArgEClass.getESuperTypes().add(this.getInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getStringInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getUUIDInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getBooleanInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getDateTimeInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getNumericInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getEnumInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getItemHandleInputArgFacade());
		inputArgEClass.getESuperTypes().add(this.getItemTypeInputArgFacade());
		featurePathEClass.getESuperTypes().add(this.getQueryDataElement());
		featurePathEClass.getESuperTypes().add(this.getQueryPathFacade());
		pseudoVariableEClass.getESuperTypes().add(this.getQueryDataElement());
		itemTypePseudoVariableEClass.getESuperTypes().add(this.getPseudoVariable());
		scalarFunctionEClass.getESuperTypes().add(this.getQueryDataElement());
		scalarFunctionEClass.getESuperTypes().add(this.getScalarFunctionFacade());
		numericScalarFunctionEClass.getESuperTypes().add(this.getScalarFunction());
		aggregateFunctionEClass.getESuperTypes().add(this.getQueryDataElement());
		aggregateFunctionEClass.getESuperTypes().add(this.getAggregateFunctionFacade());
		countEClass.getESuperTypes().add(this.getAggregateFunction());
		predicateEClass.getESuperTypes().add(this.getFilterElement());
		predicateEClass.getESuperTypes().add(this.getPredicateFacade());
		simplePredicateEClass.getESuperTypes().add(this.getPredicate());
		basicComparisonEClass.getESuperTypes().add(this.getSimplePredicate());
		basicComparisonStateExtensionEClass.getESuperTypes().add(this.getBasicComparison());
		likeEClass.getESuperTypes().add(this.getSimplePredicate());
		likeStateExtensionEClass.getESuperTypes().add(this.getLike());
		inListEClass.getESuperTypes().add(this.getSimplePredicate());
		inListStateExtensionEClass.getESuperTypes().add(this.getInList());
		isNullEClass.getESuperTypes().add(this.getSimplePredicate());
		isNullStateExtensionEClass.getESuperTypes().add(this.getIsNull());
		isEmptyEClass.getESuperTypes().add(this.getSimplePredicate());
		isMissingEClass.getESuperTypes().add(this.getSimplePredicate());
		isMemberOfEClass.getESuperTypes().add(this.getSimplePredicate());
		isTypeOfEClass.getESuperTypes().add(this.getSimplePredicate());
		existsEClass.getESuperTypes().add(this.getSimplePredicate());
		keyExistsEClass.getESuperTypes().add(this.getSimplePredicate());
		binaryConditionalExpressionEClass.getESuperTypes().add(this.getPredicate());
		unaryConditonalExpressionEClass.getESuperTypes().add(this.getPredicate());
		notEClass.getESuperTypes().add(this.getUnaryConditonalExpression());
		orderByStateExtensionsEClass.getESuperTypes().add(this.getOrderBy());
		astQueryEClass.getESuperTypes().add(this.getItemQueryFacade());
		astQueryEClass.getESuperTypes().add(this.getDataQueryFacade());

		initEClass(filterElementEClass, FilterElement.class, "FilterElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(selectionElementEClass, SelectionElement.class, "SelectionElement", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(selectionElementFacadeEClass, ISelectionElement.class, "SelectionElementFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(queryDataElementEClass, QueryDataElement.class, "QueryDataElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(literalEClass, Literal.class, "Literal", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLiteral_Kind(), this.getElementType(), "kind", null, 0, 1, Literal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLiteral_StringValue(), ecorePackage.getEString(), "stringValue", null, 0, 1, Literal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(literalFacadeEClass, ILiteral.class, "LiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(inputArgEClass, InputArg.class, "InputArg", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getInputArg_Num(), ecorePackage.getEInt(), "num", null, 0, 1, InputArg.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInputArg_Kind(), this.getElementType(), "kind", null, 0, 1, InputArg.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(inputArgFacadeEClass, IInputArg.class, "InputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(featurePathEClass, FeaturePath.class, "FeaturePath", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getFeaturePath_Path(), ecorePackage.getEString(), "path", null, 0, 1, FeaturePath.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFeaturePath_Kind(), this.getElementType(), "kind", null, 0, 1, FeaturePath.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFeaturePath_EFeature(), ecorePackage.getEStructuralFeature(), null, "eFeature", null, 0, 1, FeaturePath.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFeaturePath_PathRootItemType(), this.getItemTypeValue(), "pathRootItemType", null, 0, 1, FeaturePath.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(pseudoVariableEClass, PseudoVariable.class, "PseudoVariable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPseudoVariable_Name(), ecorePackage.getEString(), "name", null, 0, 1, PseudoVariable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(itemTypePseudoVariableEClass, ItemTypePseudoVariable.class, "ItemTypePseudoVariable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getItemTypePseudoVariable_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, ItemTypePseudoVariable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(scalarFunctionEClass, ScalarFunction.class, "ScalarFunction", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getScalarFunction_Function(), this.getScalarFunctionType(), "function", null, 0, 1, ScalarFunction.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getScalarFunction_Args(), this.getQueryDataElement(), null, "args", null, 0, -1, ScalarFunction.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(scalarFunctionFacadeEClass, IScalarFunction.class, "ScalarFunctionFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(numericScalarFunctionEClass, NumericScalarFunction.class, "NumericScalarFunction", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(aggregateFunctionEClass, AggregateFunction.class, "AggregateFunction", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAggregateFunction_Function(), this.getAggregateFunctionType(), "function", null, 0, 1, AggregateFunction.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAggregateFunction_Field(), this.getQueryDataElement(), null, "field", null, 0, 1, AggregateFunction.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAggregateFunction_Distinct(), ecorePackage.getEBoolean(), "distinct", null, 0, 1, AggregateFunction.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(aggregateFunctionFacadeEClass, IAggregateFunction.class, "AggregateFunctionFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(countEClass, Count.class, "Count", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(predicateEClass, Predicate.class, "Predicate", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPredicate_Not(), ecorePackage.getEBoolean(), "not", null, 0, 1, Predicate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(predicateFacadeEClass, IPredicate.class, "PredicateFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(simplePredicateEClass, SimplePredicate.class, "SimplePredicate", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(basicComparisonEClass, BasicComparison.class, "BasicComparison", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getBasicComparison_Lhs(), this.getQueryDataElement(), null, "lhs", null, 0, 1, BasicComparison.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBasicComparison_Operator(), this.getComparisonOperator(), "operator", null, 0, 1, BasicComparison.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBasicComparison_Rhs(), this.getQueryDataElement(), null, "rhs", null, 0, 1, BasicComparison.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(basicComparisonStateExtensionEClass, BasicComparisonStateExtension.class, "BasicComparisonStateExtension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBasicComparisonStateExtension_Key(), ecorePackage.getEString(), "key", null, 0, 1, BasicComparisonStateExtension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(likeEClass, Like.class, "Like", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getLike_Expression(), this.getQueryDataElement(), null, "expression", null, 0, 1, Like.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getLike_Pattern(), this.getQueryDataElement(), null, "pattern", null, 0, 1, Like.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getLike_Escape(), this.getQueryDataElement(), null, "escape", null, 0, 1, Like.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLike_IgnoreCase(), ecorePackage.getEBoolean(), "ignoreCase", null, 0, 1, Like.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(likeStateExtensionEClass, LikeStateExtension.class, "LikeStateExtension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLikeStateExtension_Key(), ecorePackage.getEString(), "key", null, 0, 1, LikeStateExtension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(inListEClass, InList.class, "InList", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getInList_Field(), this.getQueryDataElement(), null, "field", null, 0, 1, InList.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getInList_Values(), this.getQueryDataElement(), null, "values", null, 0, -1, InList.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInList_InputValueSource(), this.getInListValueSource(), "inputValueSource", null, 0, 1, InList.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(inListStateExtensionEClass, InListStateExtension.class, "InListStateExtension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getInListStateExtension_Key(), ecorePackage.getEString(), "key", null, 0, 1, InListStateExtension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isNullEClass, IsNull.class, "IsNull", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getIsNull_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, IsNull.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isNullStateExtensionEClass, IsNullStateExtension.class, "IsNullStateExtension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getIsNullStateExtension_Key(), ecorePackage.getEString(), "key", null, 0, 1, IsNullStateExtension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isEmptyEClass, IsEmpty.class, "IsEmpty", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getIsEmpty_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, IsEmpty.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isMissingEClass, IsMissing.class, "IsMissing", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getIsMissing_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, IsMissing.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isMemberOfEClass, IsMemberOf.class, "IsMemberOf", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getIsMemberOf_CollectionPath(), this.getFeaturePath(), null, "collectionPath", null, 0, 1, IsMemberOf.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getIsMemberOf_ElementPath(), this.getQueryDataElement(), null, "elementPath", null, 0, 1, IsMemberOf.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(isTypeOfEClass, IsTypeOf.class, "IsTypeOf", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getIsTypeOf_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, IsTypeOf.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getIsTypeOf_Type(), this.getFilterElement(), null, "type", null, 0, 1, IsTypeOf.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(existsEClass, Exists.class, "Exists", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExists_SubqueryRootItemType(), this.getItemTypeValue(), "subqueryRootItemType", null, 0, 1, Exists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getExists_LhsPath(), this.getFeaturePath(), null, "lhsPath", null, 0, 1, Exists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getExists_RhsPath(), this.getFeaturePath(), null, "rhsPath", null, 0, 1, Exists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getExists_SubqueryFilter(), this.getPredicate(), null, "subqueryFilter", null, 0, 1, Exists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(keyExistsEClass, KeyExists.class, "KeyExists", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getKeyExists_Feature(), this.getFeaturePath(), null, "feature", null, 0, 1, KeyExists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getKeyExists_Key(), ecorePackage.getEString(), "key", null, 0, 1, KeyExists.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(binaryConditionalExpressionEClass, BinaryConditionalExpression.class, "BinaryConditionalExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getBinaryConditionalExpression_Lhs(), this.getPredicate(), null, "lhs", null, 0, 1, BinaryConditionalExpression.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBinaryConditionalExpression_Operator(), this.getBinaryOp(), "operator", null, 0, 1, BinaryConditionalExpression.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBinaryConditionalExpression_Rhs(), this.getPredicate(), null, "rhs", null, 0, 1, BinaryConditionalExpression.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(unaryConditonalExpressionEClass, UnaryConditonalExpression.class, "UnaryConditonalExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getUnaryConditonalExpression_Predicate(), this.getPredicate(), null, "predicate", null, 0, 1, UnaryConditonalExpression.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(notEClass, Not.class, "Not", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(orderByEClass, OrderBy.class, "OrderBy", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getOrderBy_Field(), this.getFeaturePath(), null, "field", null, 0, 1, OrderBy.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOrderBy_Asc(), ecorePackage.getEBoolean(), "asc", "true", 0, 1, OrderBy.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOrderBy_UseLocale(), ecorePackage.getEBoolean(), "useLocale", null, 0, 1, OrderBy.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(orderByStateExtensionsEClass, OrderByStateExtensions.class, "OrderByStateExtensions", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getOrderByStateExtensions_Key(), ecorePackage.getEString(), "key", null, 0, 1, OrderByStateExtensions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(astQueryEClass, AstQuery.class, "AstQuery", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAstQuery_RootItemType(), this.getItemTypeValue(), "rootItemType", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_RootName(), ecorePackage.getEString(), "rootName", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_ReturnItemType(), this.getItemTypeValue(), "returnItemType", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_TargetPath(), this.getFeaturePath(), null, "targetPath", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_Filter(), this.getPredicate(), null, "filter", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_SelectList(), this.getSelectionElement(), null, "selectList", null, 0, -1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_GroupBys(), this.getQueryDataElement(), null, "groupBys", null, 0, -1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_Having(), this.getPredicate(), null, "having", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_OrderBys(), this.getOrderBy(), null, "orderBys", null, 0, -1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_StateExtensionOrderBys(), this.getOrderByStateExtensions(), null, "stateExtensionOrderBys", null, 0, -1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAstQuery_InputArgs(), this.getInputArg(), null, "inputArgs", null, 0, -1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_Distinct(), ecorePackage.getEBoolean(), "distinct", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_ResultLimit(), ecorePackage.getEInt(), "resultLimit", "-1", 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_MaxQueryTime(), ecorePackage.getEInt(), "maxQueryTime", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_QueryAgainstAllStreams(), ecorePackage.getEBooleanObject(), "queryAgainstAllStreams", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_ReturnTypes(), this.getIntArray(), "returnTypes", null, 0, 1, AstQuery.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_AllStreamsAndBaselines(), ecorePackage.getEBoolean(), "allStreamsAndBaselines", null, 0, 1, AstQuery.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAstQuery_Redaction(), this.getRedactionRuleValue(), "redaction", null, 0, 1, AstQuery.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEEnum(elementTypeEEnum, ElementType.class, "ElementType");
		addEEnumLiteral(elementTypeEEnum, ElementType.INT_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.BOOLEAN_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.STRING_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.DATE_TIME_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.UUID_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.BIG_DECIMAL_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.LONG_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.ITEM_TYPE_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.ITEM_HANDLE_LITERAL);
		addEEnumLiteral(elementTypeEEnum, ElementType.ENUM_LITERAL);
		initEEnum(binaryOpEEnum, BinaryOp.class, "BinaryOp");
		addEEnumLiteral(binaryOpEEnum, BinaryOp.AND_LITERAL);
		addEEnumLiteral(binaryOpEEnum, BinaryOp.OR_LITERAL);
		initEEnum(comparisonOperatorEEnum, ComparisonOperator.class, "ComparisonOperator");
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.EQUALS_LITERAL);
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.NOT_EQUALS_LITERAL);
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.LESS_THAN_LITERAL);
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.LESS_THAN_OR_EQUALS_LITERAL);
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.GREATER_THAN_LITERAL);
		addEEnumLiteral(comparisonOperatorEEnum, ComparisonOperator.GREATER_THAN_OR_EQUALS_LITERAL);
		initEEnum(aggregateFunctionTypeEEnum, AggregateFunctionType.class, "AggregateFunctionType");
		addEEnumLiteral(aggregateFunctionTypeEEnum, AggregateFunctionType.COUNT_LITERAL);
		addEEnumLiteral(aggregateFunctionTypeEEnum, AggregateFunctionType.MIN_LITERAL);
		addEEnumLiteral(aggregateFunctionTypeEEnum, AggregateFunctionType.MAX_LITERAL);
		addEEnumLiteral(aggregateFunctionTypeEEnum, AggregateFunctionType.SUM_LITERAL);
		addEEnumLiteral(aggregateFunctionTypeEEnum, AggregateFunctionType.AVG_LITERAL);
		initEEnum(scalarFunctionTypeEEnum, ScalarFunctionType.class, "ScalarFunctionType");
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.ABS_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.INDEXOF_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.LOCATE_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.MOD_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.SQRT_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.CONCAT_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.SUBSTRING_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.UPPER_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.LOWER_LITERAL);
		addEEnumLiteral(scalarFunctionTypeEEnum, ScalarFunctionType.LENGTH_LITERAL);
		initEDataType(itemTypeValueEDataType, IItemType.class, "ItemTypeValue", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(inListValueSourceEDataType, IInListValueSource.class, "InListValueSource", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(intArrayEDataType, int[].class, "IntArray", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemQueryFacadeEClass, IItemQuery.class, "ItemQueryFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataQueryFacadeEClass, IDataQuery.class, "DataQueryFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEDataType(redactionRuleValueEDataType, RedactionRule.class, "RedactionRuleValue", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(stringInputArgFacadeEClass, IStringInputArg.class, "StringInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(uuidinputargfacadeEClass, IUUIDInputArg.class, "UUIDInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(booleanInputArgFacadeEClass, IBooleanInputArg.class, "BooleanInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(dateTimeInputArgFacadeEClass, IDateTimeInputArg.class, "DateTimeInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(numericInputArgFacadeEClass, INumericInputArg.class, "NumericInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(enumInputArgFacadeEClass, IEnumInputArg.class, "EnumInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemHandleInputArgFacadeEClass, IItemHandleInputArg.class, "ItemHandleInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemTypeInputArgFacadeEClass, IItemTypeInputArg.class, "ItemTypeInputArgFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(stringLiteralFacadeEClass, IStringLiteral.class, "StringLiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(uuidliteralfacadeEClass, IUUIDLiteral.class, "UUIDLiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(booleanLiteralFacadeEClass, IBooleanLiteral.class, "BooleanLiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(numericLiteralFacadeEClass, INumericLiteral.class, "NumericLiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(enumLiteralFacadeEClass, IEnumLiteral.class, "EnumLiteralFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(queryPathFacadeEClass, IQueryPath.class, "QueryPathFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //QueryastPackageImpl
