package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.internal.queryast.impl.QueryastFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface QueryastFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	QueryastFactory eINSTANCE = QueryastFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Literal</em>'.
	 * @generated
	 */
	Literal createLiteral();

	/**
	 * Returns a new object of class '<em>InputArg</em>'.
	 * @generated
	 */
	InputArg createInputArg();

	/**
	 * Returns a new object of class '<em>FeaturePath</em>'.
	 * @generated
	 */
	FeaturePath createFeaturePath();

	/**
	 * Returns a new object of class '<em>PseudoVariable</em>'.
	 * @generated
	 */
	PseudoVariable createPseudoVariable();

	/**
	 * Returns a new object of class '<em>ItemTypePseudoVariable</em>'.
	 * @generated
	 */
	ItemTypePseudoVariable createItemTypePseudoVariable();

	/**
	 * Returns a new object of class '<em>ScalarFunction</em>'.
	 * @generated
	 */
	ScalarFunction createScalarFunction();

	/**
	 * Returns a new object of class '<em>NumericScalarFunction</em>'.
	 * @generated
	 */
	NumericScalarFunction createNumericScalarFunction();

	/**
	 * Returns a new object of class '<em>AggregateFunction</em>'.
	 * @generated
	 */
	AggregateFunction createAggregateFunction();

	/**
	 * Returns a new object of class '<em>Count</em>'.
	 * @generated
	 */
	Count createCount();

	/**
	 * Returns a new object of class '<em>BasicComparison</em>'.
	 * @generated
	 */
	BasicComparison createBasicComparison();

	/**
	 * Returns a new object of class '<em>BasicComparisonStateExtension</em>'.
	 * @generated
	 */
	BasicComparisonStateExtension createBasicComparisonStateExtension();

	/**
	 * Returns a new object of class '<em>Like</em>'.
	 * @generated
	 */
	Like createLike();

	/**
	 * Returns a new object of class '<em>LikeStateExtension</em>'.
	 * @generated
	 */
	LikeStateExtension createLikeStateExtension();

	/**
	 * Returns a new object of class '<em>InList</em>'.
	 * @generated
	 */
	InList createInList();

	/**
	 * Returns a new object of class '<em>InListStateExtension</em>'.
	 * @generated
	 */
	InListStateExtension createInListStateExtension();

	/**
	 * Returns a new object of class '<em>IsNull</em>'.
	 * @generated
	 */
	IsNull createIsNull();

	/**
	 * Returns a new object of class '<em>IsNullStateExtension</em>'.
	 * @generated
	 */
	IsNullStateExtension createIsNullStateExtension();

	/**
	 * Returns a new object of class '<em>IsEmpty</em>'.
	 * @generated
	 */
	IsEmpty createIsEmpty();

	/**
	 * Returns a new object of class '<em>IsMissing</em>'.
	 * @generated
	 */
	IsMissing createIsMissing();

	/**
	 * Returns a new object of class '<em>IsMemberOf</em>'.
	 * @generated
	 */
	IsMemberOf createIsMemberOf();

	/**
	 * Returns a new object of class '<em>IsTypeOf</em>'.
	 * @generated
	 */
	IsTypeOf createIsTypeOf();

	/**
	 * Returns a new object of class '<em>Exists</em>'.
	 * @generated
	 */
	Exists createExists();

	/**
	 * Returns a new object of class '<em>KeyExists</em>'.
	 * @generated
	 */
	KeyExists createKeyExists();

	/**
	 * Returns a new object of class '<em>BinaryConditionalExpression</em>'.
	 * @generated
	 */
	BinaryConditionalExpression createBinaryConditionalExpression();

	/**
	 * Returns a new object of class '<em>UnaryConditonalExpression</em>'.
	 * @generated
	 */
	UnaryConditonalExpression createUnaryConditonalExpression();

	/**
	 * Returns a new object of class '<em>Not</em>'.
	 * @generated
	 */
	Not createNot();

	/**
	 * Returns a new object of class '<em>OrderBy</em>'.
	 * @generated
	 */
	OrderBy createOrderBy();

	/**
	 * Returns a new object of class '<em>OrderByStateExtensions</em>'.
	 * @generated
	 */
	OrderByStateExtensions createOrderByStateExtensions();

	/**
	 * Returns a new object of class '<em>AstQuery</em>'.
	 * @generated
	 */
	AstQuery createAstQuery();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	QueryastPackage getQueryastPackage();
} //QueryastFactory
