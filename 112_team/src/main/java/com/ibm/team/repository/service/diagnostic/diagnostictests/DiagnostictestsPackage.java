package com.ibm.team.repository.service.diagnostic.diagnostictests;

import com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc -->
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent
 * <ul>
 *   <li>each class,</li>
 *   <li>each feature of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsFactory
 * @model kind="package"
 * @generated
 */
public interface DiagnostictestsPackage extends EPackage {
	/**
	 * The package name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNAME = "diagnostictests";

	/**
	 * The package namespace URI.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.diagnostictests";

	/**
	 * The package namespace name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_PREFIX = "diagnostictests";

	/**
	 * The singleton instance of the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	DiagnostictestsPackage eINSTANCE = DiagnostictestsPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemImpl <em>Diagnostic Test Result Item</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemImpl
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItem()
	 * @generated
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM = 0;

	/**
	 * The feature id for the '<em><b>State Id</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__STATE_ID = 0;

	/**
	 * The feature id for the '<em><b>Item Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__ITEM_ID = 1;

	/**
	 * The feature id for the '<em><b>Origin</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__ORIGIN = 2;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__IMMUTABLE = 3;

	/**
	 * The feature id for the '<em><b>Context Id</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__CONTEXT_ID = 4;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__MODIFIED = 5;

	/**
	 * The feature id for the '<em><b>Modified By</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__MODIFIED_BY = 6;

	/**
	 * The feature id for the '<em><b>Working Copy</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__WORKING_COPY = 7;

	/**
	 * The feature id for the '<em><b>String Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__STRING_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>Int Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__INT_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>Boolean Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__BOOLEAN_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>Timestamp Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__TIMESTAMP_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>Long Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__LONG_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>Large String Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__LARGE_STRING_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>Medium String Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__MEDIUM_STRING_EXTENSIONS = 14;

	/**
	 * The feature id for the '<em><b>Big Decimal Extensions</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__BIG_DECIMAL_EXTENSIONS = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Test Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__TEST_ID = 17;

	/**
	 * The feature id for the '<em><b>Status</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__STATUS = 18;

	/**
	 * The feature id for the '<em><b>Short Status Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__SHORT_STATUS_DESCRIPTION = 19;

	/**
	 * The feature id for the '<em><b>Long Status Description</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__LONG_STATUS_DESCRIPTION = 20;

	/**
	 * The feature id for the '<em><b>Service File Output</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__SERVICE_FILE_OUTPUT = 21;

	/**
	 * The feature id for the '<em><b>Execution Time</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__EXECUTION_TIME = 22;

	/**
	 * The feature id for the '<em><b>Execution Duration</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__EXECUTION_DURATION = 23;

	/**
	 * The number of structural features of the '<em>Diagnostic Test Result Item</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM__NODE_ID = 24;

	/**
	 * The number of structural features of the '<em>Diagnostic Test Result Item</em>' class.
	 * @generated NOT
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_FEATURE_COUNT = 25;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleImpl <em>Diagnostic Test Result Item Handle</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleImpl
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemHandle()
	 * @generated
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE = 1;

	/**
	 * The feature id for the '<em><b>State Id</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE__STATE_ID = 0;

	/**
	 * The feature id for the '<em><b>Item Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE__ITEM_ID = 1;

	/**
	 * The feature id for the '<em><b>Origin</b></em>' cross reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE__ORIGIN = 2;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE__IMMUTABLE = 3;

	/**
	 * The number of structural features of the '<em>Diagnostic Test Result Item Handle</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleFacadeImpl <em>Diagnostic Test Result Item Handle Facade</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleFacadeImpl
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemHandleFacade()
	 * @generated
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE_FACADE = 2;

	/**
	 * The number of structural features of the '<em>Diagnostic Test Result Item Handle Facade</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemFacadeImpl <em>Diagnostic Test Result Item Facade</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemFacadeImpl
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemFacade()
	 * @generated
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_FACADE = 3;

	/**
	 * The number of structural features of the '<em>Diagnostic Test Result Item Facade</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DIAGNOSTIC_TEST_RESULT_ITEM_FACADE_FEATURE_COUNT = 0;


	/**
	 * Returns the meta object for class '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem <em>Diagnostic Test Result Item</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Diagnostic Test Result Item</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem
	 * @generated
	 */
	EClass getDiagnosticTestResultItem();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId <em>Test Id</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Test Id</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_TestId();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getNodeId <em>Node Id</em>}'.
	 * @generated NOT
	 */
	EAttribute getDiagnosticTestResultItem_NodeId();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus <em>Status</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Status</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_Status();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription <em>Short Status Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Short Status Description</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_ShortStatusDescription();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription <em>Long Status Description</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Long Status Description</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_LongStatusDescription();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput <em>Service File Output</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Service File Output</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EReference getDiagnosticTestResultItem_ServiceFileOutput();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime <em>Execution Time</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Execution Time</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_ExecutionTime();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration <em>Execution Duration</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Execution Duration</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration()
	 * @see #getDiagnosticTestResultItem()
	 * @generated
	 */
	EAttribute getDiagnosticTestResultItem_ExecutionDuration();

	/**
	 * Returns the meta object for class '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle <em>Diagnostic Test Result Item Handle</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Diagnostic Test Result Item Handle</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle
	 * @generated
	 */
	EClass getDiagnosticTestResultItemHandle();

	/**
	 * Returns the meta object for class '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandleFacade <em>Diagnostic Test Result Item Handle Facade</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Diagnostic Test Result Item Handle Facade</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandleFacade
	 * @generated
	 */
	EClass getDiagnosticTestResultItemHandleFacade();

	/**
	 * Returns the meta object for class '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemFacade <em>Diagnostic Test Result Item Facade</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Diagnostic Test Result Item Facade</em>'.
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemFacade
	 * @generated
	 */
	EClass getDiagnosticTestResultItemFacade();

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
	DiagnostictestsFactory getDiagnostictestsFactory();

	/**
	 * <!-- begin-user-doc -->
	 * Defines literals for the meta objects that represent
	 * <ul>
	 *   <li>each class,</li>
	 *   <li>each feature of each class,</li>
	 *   <li>each enum,</li>
	 *   <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemImpl <em>Diagnostic Test Result Item</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemImpl
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItem()
		 * @generated
		 */
		EClass DIAGNOSTIC_TEST_RESULT_ITEM = eINSTANCE.getDiagnosticTestResultItem();

		/**
		 * The meta object literal for the '<em><b>Test Id</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__TEST_ID = eINSTANCE.getDiagnosticTestResultItem_TestId();

		/**
		 * The meta object literal for the '<em><b>Node Id</b></em>' attribute feature.
		 * @generated NOT
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__NODE_ID = eINSTANCE.getDiagnosticTestResultItem_NodeId();

		/**
		 * The meta object literal for the '<em><b>Status</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__STATUS = eINSTANCE.getDiagnosticTestResultItem_Status();

		/**
		 * The meta object literal for the '<em><b>Short Status Description</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__SHORT_STATUS_DESCRIPTION = eINSTANCE.getDiagnosticTestResultItem_ShortStatusDescription();

		/**
		 * The meta object literal for the '<em><b>Long Status Description</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__LONG_STATUS_DESCRIPTION = eINSTANCE.getDiagnosticTestResultItem_LongStatusDescription();

		/**
		 * The meta object literal for the '<em><b>Service File Output</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DIAGNOSTIC_TEST_RESULT_ITEM__SERVICE_FILE_OUTPUT = eINSTANCE.getDiagnosticTestResultItem_ServiceFileOutput();

		/**
		 * The meta object literal for the '<em><b>Execution Time</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__EXECUTION_TIME = eINSTANCE.getDiagnosticTestResultItem_ExecutionTime();

		/**
		 * The meta object literal for the '<em><b>Execution Duration</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DIAGNOSTIC_TEST_RESULT_ITEM__EXECUTION_DURATION = eINSTANCE.getDiagnosticTestResultItem_ExecutionDuration();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleImpl <em>Diagnostic Test Result Item Handle</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleImpl
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemHandle()
		 * @generated
		 */
		EClass DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE = eINSTANCE.getDiagnosticTestResultItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleFacadeImpl <em>Diagnostic Test Result Item Handle Facade</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemHandleFacadeImpl
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemHandleFacade()
		 * @generated
		 */
		EClass DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE_FACADE = eINSTANCE.getDiagnosticTestResultItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemFacadeImpl <em>Diagnostic Test Result Item Facade</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnosticTestResultItemFacadeImpl
		 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsPackageImpl#getDiagnosticTestResultItemFacade()
		 * @generated
		 */
		EClass DIAGNOSTIC_TEST_RESULT_ITEM_FACADE = eINSTANCE.getDiagnosticTestResultItemFacade();

	}

} //DiagnostictestsPackage
