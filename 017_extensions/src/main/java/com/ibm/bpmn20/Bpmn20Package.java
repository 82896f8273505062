/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see com.ibm.bpmn20.Bpmn20Factory
 * @model kind="package"
 * @generated
 */
public interface Bpmn20Package extends EPackage {
	/** @generated */
	String eNAME = "bpmn20";

	/** @generated */
	String eNS_URI = "http://www.omg.org/bpmn20";

	/** @generated */
	String eNS_PREFIX = "bpmn20";

	/** @generated */
	Bpmn20Package eINSTANCE = com.ibm.bpmn20.impl.Bpmn20PackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Activity <em>Activity</em>}' class.
	 * @generated
	 */
	int ACTIVITY = 0;

	/** @generated @ordered */
	int ACTIVITY__ANY = 0;

	/** @generated @ordered */
	int ACTIVITY__ID = 1;

	/** @generated @ordered */
	int ACTIVITY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ACTIVITY__NAME = 3;

	/** @generated @ordered */
	int ACTIVITY__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int ACTIVITY__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int ACTIVITY_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ActivityDataRequirement <em>ActivityDataRequirement</em>}' class.
	 * @generated
	 */
	int ACTIVITY_DATA_REQUIREMENT = 1;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__ANY = 0;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__ID = 1;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__ACTIVITY = 3;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__DATA_INPUT = 4;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT__INPUT_SET = 5;

	/** @generated @ordered */
	int ACTIVITY_DATA_REQUIREMENT_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ActivityDataResult <em>ActivityDataResult</em>}' class.
	 * @generated
	 */
	int ACTIVITY_DATA_RESULT = 2;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__ANY = 0;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__ID = 1;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__ACTIVITY = 3;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__DATA_OUTPUT = 4;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT__OUTPUT_SET = 5;

	/** @generated @ordered */
	int ACTIVITY_DATA_RESULT_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ActivityRequirement <em>ActivityRequirement</em>}' class.
	 * @generated
	 */
	int ACTIVITY_REQUIREMENT = 3;

	/** @generated @ordered */
	int ACTIVITY_REQUIREMENT__ANY = 0;

	/** @generated @ordered */
	int ACTIVITY_REQUIREMENT__ID = 1;

	/** @generated @ordered */
	int ACTIVITY_REQUIREMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ACTIVITY_REQUIREMENT__ACTIVITY = 3;

	/** @generated @ordered */
	int ACTIVITY_REQUIREMENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ActivityResult <em>ActivityResult</em>}' class.
	 * @generated
	 */
	int ACTIVITY_RESULT = 4;

	/** @generated @ordered */
	int ACTIVITY_RESULT__ANY = 0;

	/** @generated @ordered */
	int ACTIVITY_RESULT__ID = 1;

	/** @generated @ordered */
	int ACTIVITY_RESULT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ACTIVITY_RESULT__ACTIVITY = 3;

	/** @generated @ordered */
	int ACTIVITY_RESULT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Artifact <em>Artifact</em>}' class.
	 * @generated
	 */
	int ARTIFACT = 5;

	/** @generated @ordered */
	int ARTIFACT__ANY = 0;

	/** @generated @ordered */
	int ARTIFACT__ID = 1;

	/** @generated @ordered */
	int ARTIFACT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ARTIFACT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Assignment <em>Assignment</em>}' class.
	 * @generated
	 */
	int ASSIGNMENT = 6;

	/** @generated @ordered */
	int ASSIGNMENT__ANY = 0;

	/** @generated @ordered */
	int ASSIGNMENT__ID = 1;

	/** @generated @ordered */
	int ASSIGNMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ASSIGNMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.BaseElement <em>BaseElement</em>}' class.
	 * @generated
	 */
	int BASE_ELEMENT = 7;

	/** @generated @ordered */
	int BASE_ELEMENT__ANY = 0;

	/** @generated @ordered */
	int BASE_ELEMENT__ID = 1;

	/** @generated @ordered */
	int BASE_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int BASE_ELEMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.BoundaryEvent <em>BoundaryEvent</em>}' class.
	 * @generated
	 */
	int BOUNDARY_EVENT = 8;

	/** @generated @ordered */
	int BOUNDARY_EVENT__ANY = 0;

	/** @generated @ordered */
	int BOUNDARY_EVENT__ID = 1;

	/** @generated @ordered */
	int BOUNDARY_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int BOUNDARY_EVENT__NAME = 3;

	/** @generated @ordered */
	int BOUNDARY_EVENT__TRIGGER = 4;

	/** @generated @ordered */
	int BOUNDARY_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.CallActivity <em>CallActivity</em>}' class.
	 * @generated
	 */
	int CALL_ACTIVITY = 9;

	/** @generated @ordered */
	int CALL_ACTIVITY__ANY = 0;

	/** @generated @ordered */
	int CALL_ACTIVITY__ID = 1;

	/** @generated @ordered */
	int CALL_ACTIVITY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CALL_ACTIVITY__NAME = 3;

	/** @generated @ordered */
	int CALL_ACTIVITY__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int CALL_ACTIVITY__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int CALL_ACTIVITY__CALLED_ELEMENT = 6;

	/** @generated @ordered */
	int CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME = 7;

	/** @generated @ordered */
	int CALL_ACTIVITY_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.CallableElement <em>CallableElement</em>}' class.
	 * @generated
	 */
	int CALLABLE_ELEMENT = 10;

	/** @generated @ordered */
	int CALLABLE_ELEMENT__ANY = 0;

	/** @generated @ordered */
	int CALLABLE_ELEMENT__ID = 1;

	/** @generated @ordered */
	int CALLABLE_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CALLABLE_ELEMENT__NAME = 3;

	/** @generated @ordered */
	int CALLABLE_ELEMENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.CancelEventDefinition <em>CancelEventDefinition</em>}' class.
	 * @generated
	 */
	int CANCEL_EVENT_DEFINITION = 11;

	/** @generated @ordered */
	int CANCEL_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int CANCEL_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int CANCEL_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CANCEL_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.CatchEvent <em>CatchEvent</em>}' class.
	 * @generated
	 */
	int CATCH_EVENT = 12;

	/** @generated @ordered */
	int CATCH_EVENT__ANY = 0;

	/** @generated @ordered */
	int CATCH_EVENT__ID = 1;

	/** @generated @ordered */
	int CATCH_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CATCH_EVENT__NAME = 3;

	/** @generated @ordered */
	int CATCH_EVENT__TRIGGER = 4;

	/** @generated @ordered */
	int CATCH_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Choreography <em>Choreography</em>}' class.
	 * @generated
	 */
	int CHOREOGRAPHY = 13;

	/** @generated @ordered */
	int CHOREOGRAPHY__ANY = 0;

	/** @generated @ordered */
	int CHOREOGRAPHY__ID = 1;

	/** @generated @ordered */
	int CHOREOGRAPHY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CHOREOGRAPHY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ChoreographyReference <em>ChoreographyReference</em>}' class.
	 * @generated
	 */
	int CHOREOGRAPHY_REFERENCE = 14;

	/** @generated @ordered */
	int CHOREOGRAPHY_REFERENCE__ANY = 0;

	/** @generated @ordered */
	int CHOREOGRAPHY_REFERENCE__ID = 1;

	/** @generated @ordered */
	int CHOREOGRAPHY_REFERENCE__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CHOREOGRAPHY_REFERENCE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ChoreographySubProcess <em>ChoreographySubProcess</em>}' class.
	 * @generated
	 */
	int CHOREOGRAPHY_SUB_PROCESS = 15;

	/** @generated @ordered */
	int CHOREOGRAPHY_SUB_PROCESS__ANY = 0;

	/** @generated @ordered */
	int CHOREOGRAPHY_SUB_PROCESS__ID = 1;

	/** @generated @ordered */
	int CHOREOGRAPHY_SUB_PROCESS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CHOREOGRAPHY_SUB_PROCESS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ChoreographyTask <em>ChoreographyTask</em>}' class.
	 * @generated
	 */
	int CHOREOGRAPHY_TASK = 16;

	/** @generated @ordered */
	int CHOREOGRAPHY_TASK__ANY = 0;

	/** @generated @ordered */
	int CHOREOGRAPHY_TASK__ID = 1;

	/** @generated @ordered */
	int CHOREOGRAPHY_TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CHOREOGRAPHY_TASK_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Collaboration <em>Collaboration</em>}' class.
	 * @generated
	 */
	int COLLABORATION = 17;

	/** @generated @ordered */
	int COLLABORATION__ANY = 0;

	/** @generated @ordered */
	int COLLABORATION__ID = 1;

	/** @generated @ordered */
	int COLLABORATION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int COLLABORATION__NAME = 3;

	/** @generated @ordered */
	int COLLABORATION__POOL = 4;

	/** @generated @ordered */
	int COLLABORATION__MESSAGE_FLOW = 5;

	/** @generated @ordered */
	int COLLABORATION_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.CompensateEventDefinition <em>CompensateEventDefinition</em>}' class.
	 * @generated
	 */
	int COMPENSATE_EVENT_DEFINITION = 18;

	/** @generated @ordered */
	int COMPENSATE_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int COMPENSATE_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int COMPENSATE_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int COMPENSATE_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ComplexGateway <em>ComplexGateway</em>}' class.
	 * @generated
	 */
	int COMPLEX_GATEWAY = 19;

	/** @generated @ordered */
	int COMPLEX_GATEWAY__ANY = 0;

	/** @generated @ordered */
	int COMPLEX_GATEWAY__ID = 1;

	/** @generated @ordered */
	int COMPLEX_GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int COMPLEX_GATEWAY__NAME = 3;

	/** @generated @ordered */
	int COMPLEX_GATEWAY_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ConditionalEventDefinition <em>ConditionalEventDefinition</em>}' class.
	 * @generated
	 */
	int CONDITIONAL_EVENT_DEFINITION = 20;

	/** @generated @ordered */
	int CONDITIONAL_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int CONDITIONAL_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int CONDITIONAL_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int CONDITIONAL_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.DataAssociation <em>DataAssociation</em>}' class.
	 * @generated
	 */
	int DATA_ASSOCIATION = 21;

	/** @generated @ordered */
	int DATA_ASSOCIATION__ANY = 0;

	/** @generated @ordered */
	int DATA_ASSOCIATION__ID = 1;

	/** @generated @ordered */
	int DATA_ASSOCIATION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DATA_ASSOCIATION__NAME = 3;

	/** @generated @ordered */
	int DATA_ASSOCIATION__SOURCE_REF = 4;

	/** @generated @ordered */
	int DATA_ASSOCIATION__TARGET_REF = 5;

	/** @generated @ordered */
	int DATA_ASSOCIATION_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.DataInput <em>DataInput</em>}' class.
	 * @generated
	 */
	int DATA_INPUT = 22;

	/** @generated @ordered */
	int DATA_INPUT__ANY = 0;

	/** @generated @ordered */
	int DATA_INPUT__ID = 1;

	/** @generated @ordered */
	int DATA_INPUT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DATA_INPUT__REQUIREMENT = 3;

	/** @generated @ordered */
	int DATA_INPUT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.DataObject <em>DataObject</em>}' class.
	 * @generated
	 */
	int DATA_OBJECT = 23;

	/** @generated @ordered */
	int DATA_OBJECT__ANY = 0;

	/** @generated @ordered */
	int DATA_OBJECT__ID = 1;

	/** @generated @ordered */
	int DATA_OBJECT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DATA_OBJECT__NAME = 3;

	/** @generated @ordered */
	int DATA_OBJECT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.DataOutput <em>DataOutput</em>}' class.
	 * @generated
	 */
	int DATA_OUTPUT = 24;

	/** @generated @ordered */
	int DATA_OUTPUT__ANY = 0;

	/** @generated @ordered */
	int DATA_OUTPUT__ID = 1;

	/** @generated @ordered */
	int DATA_OUTPUT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DATA_OUTPUT__RESULT = 3;

	/** @generated @ordered */
	int DATA_OUTPUT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Definitions <em>Definitions</em>}' class.
	 * @generated
	 */
	int DEFINITIONS = 25;

	/** @generated @ordered */
	int DEFINITIONS__ANY = 0;

	/** @generated @ordered */
	int DEFINITIONS__ID = 1;

	/** @generated @ordered */
	int DEFINITIONS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DEFINITIONS__TARGET_NAMESPACE = 3;

	/** @generated @ordered */
	int DEFINITIONS__IMPORT = 4;

	/** @generated @ordered */
	int DEFINITIONS__EXTENSION = 5;

	/** @generated @ordered */
	int DEFINITIONS__REUSABLE_ELEMENT = 6;

	/** @generated @ordered */
	int DEFINITIONS_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.DocumentRoot <em>DocumentRoot</em>}' class.
	 * @generated
	 */
	int DOCUMENT_ROOT = 26;

	/** @generated @ordered */
	int DOCUMENT_ROOT__MIXED = 0;

	/** @generated @ordered */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/** @generated @ordered */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/** @generated @ordered */
	int DOCUMENT_ROOT__DEFINITIONS = 3;

	/** @generated @ordered */
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Documentation <em>Documentation</em>}' class.
	 * @generated
	 */
	int DOCUMENTATION = 27;

	/** @generated @ordered */
	int DOCUMENTATION__ANY = 0;

	/** @generated @ordered */
	int DOCUMENTATION__ID = 1;

	/** @generated @ordered */
	int DOCUMENTATION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int DOCUMENTATION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.EndEvent <em>EndEvent</em>}' class.
	 * @generated
	 */
	int END_EVENT = 28;

	/** @generated @ordered */
	int END_EVENT__ANY = 0;

	/** @generated @ordered */
	int END_EVENT__ID = 1;

	/** @generated @ordered */
	int END_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int END_EVENT__NAME = 3;

	/** @generated @ordered */
	int END_EVENT__RESULT = 4;

	/** @generated @ordered */
	int END_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Error <em>Error</em>}' class.
	 * @generated
	 */
	int ERROR = 29;

	/** @generated @ordered */
	int ERROR__ANY = 0;

	/** @generated @ordered */
	int ERROR__ID = 1;

	/** @generated @ordered */
	int ERROR__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ERROR_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ErrorEventDefinition <em>ErrorEventDefinition</em>}' class.
	 * @generated
	 */
	int ERROR_EVENT_DEFINITION = 30;

	/** @generated @ordered */
	int ERROR_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int ERROR_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int ERROR_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ERROR_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Escalation <em>Escalation</em>}' class.
	 * @generated
	 */
	int ESCALATION = 31;

	/** @generated @ordered */
	int ESCALATION__ANY = 0;

	/** @generated @ordered */
	int ESCALATION__ID = 1;

	/** @generated @ordered */
	int ESCALATION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ESCALATION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.EscalationEventDefinition <em>EscalationEventDefinition</em>}' class.
	 * @generated
	 */
	int ESCALATION_EVENT_DEFINITION = 32;

	/** @generated @ordered */
	int ESCALATION_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int ESCALATION_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int ESCALATION_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ESCALATION_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Event <em>Event</em>}' class.
	 * @generated
	 */
	int EVENT = 33;

	/** @generated @ordered */
	int EVENT__ANY = 0;

	/** @generated @ordered */
	int EVENT__ID = 1;

	/** @generated @ordered */
	int EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int EVENT__NAME = 3;

	/** @generated @ordered */
	int EVENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.EventBasedGateway <em>EventBasedGateway</em>}' class.
	 * @generated
	 */
	int EVENT_BASED_GATEWAY = 34;

	/** @generated @ordered */
	int EVENT_BASED_GATEWAY__ANY = 0;

	/** @generated @ordered */
	int EVENT_BASED_GATEWAY__ID = 1;

	/** @generated @ordered */
	int EVENT_BASED_GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int EVENT_BASED_GATEWAY__NAME = 3;

	/** @generated @ordered */
	int EVENT_BASED_GATEWAY_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.EventDefinition <em>EventDefinition</em>}' class.
	 * @generated
	 */
	int EVENT_DEFINITION = 35;

	/** @generated @ordered */
	int EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ExclusiveGateway <em>ExclusiveGateway</em>}' class.
	 * @generated
	 */
	int EXCLUSIVE_GATEWAY = 36;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY__ANY = 0;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY__ID = 1;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY__NAME = 3;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY__DEFAULT = 4;

	/** @generated @ordered */
	int EXCLUSIVE_GATEWAY_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Expression <em>Expression</em>}' class.
	 * @generated
	 */
	int EXPRESSION = 37;

	/** @generated @ordered */
	int EXPRESSION__ANY = 0;

	/** @generated @ordered */
	int EXPRESSION__ID = 1;

	/** @generated @ordered */
	int EXPRESSION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int EXPRESSION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Extension <em>Extension</em>}' class.
	 * @generated
	 */
	int EXTENSION = 38;

	/** @generated @ordered */
	int EXTENSION__DEFINITION = 0;

	/** @generated @ordered */
	int EXTENSION__MUST_UNDERSTAND = 1;

	/** @generated @ordered */
	int EXTENSION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.FlowElement <em>FlowElement</em>}' class.
	 * @generated
	 */
	int FLOW_ELEMENT = 39;

	/** @generated @ordered */
	int FLOW_ELEMENT__ANY = 0;

	/** @generated @ordered */
	int FLOW_ELEMENT__ID = 1;

	/** @generated @ordered */
	int FLOW_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int FLOW_ELEMENT__NAME = 3;

	/** @generated @ordered */
	int FLOW_ELEMENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.FormalExpression <em>FormalExpression</em>}' class.
	 * @generated
	 */
	int FORMAL_EXPRESSION = 40;

	/** @generated @ordered */
	int FORMAL_EXPRESSION__ANY = 0;

	/** @generated @ordered */
	int FORMAL_EXPRESSION__ID = 1;

	/** @generated @ordered */
	int FORMAL_EXPRESSION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int FORMAL_EXPRESSION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Gateway <em>Gateway</em>}' class.
	 * @generated
	 */
	int GATEWAY = 41;

	/** @generated @ordered */
	int GATEWAY__ANY = 0;

	/** @generated @ordered */
	int GATEWAY__ID = 1;

	/** @generated @ordered */
	int GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int GATEWAY__NAME = 3;

	/** @generated @ordered */
	int GATEWAY_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.GlobalChoreographyTask <em>GlobalChoreographyTask</em>}' class.
	 * @generated
	 */
	int GLOBAL_CHOREOGRAPHY_TASK = 42;

	/** @generated @ordered */
	int GLOBAL_CHOREOGRAPHY_TASK__ANY = 0;

	/** @generated @ordered */
	int GLOBAL_CHOREOGRAPHY_TASK__ID = 1;

	/** @generated @ordered */
	int GLOBAL_CHOREOGRAPHY_TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int GLOBAL_CHOREOGRAPHY_TASK_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.GlobalTask <em>GlobalTask</em>}' class.
	 * @generated
	 */
	int GLOBAL_TASK = 43;

	/** @generated @ordered */
	int GLOBAL_TASK__ANY = 0;

	/** @generated @ordered */
	int GLOBAL_TASK__ID = 1;

	/** @generated @ordered */
	int GLOBAL_TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int GLOBAL_TASK__NAME = 3;

	/** @generated @ordered */
	int GLOBAL_TASK_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.HumanPerformer <em>HumanPerformer</em>}' class.
	 * @generated
	 */
	int HUMAN_PERFORMER = 44;

	/** @generated @ordered */
	int HUMAN_PERFORMER__ANY = 0;

	/** @generated @ordered */
	int HUMAN_PERFORMER__ID = 1;

	/** @generated @ordered */
	int HUMAN_PERFORMER__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int HUMAN_PERFORMER_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Import <em>Import</em>}' class.
	 * @generated
	 */
	int IMPORT = 45;

	/** @generated @ordered */
	int IMPORT__IMPORT_TYPE = 0;

	/** @generated @ordered */
	int IMPORT__LOCATION = 1;

	/** @generated @ordered */
	int IMPORT__NAMESPACE = 2;

	/** @generated @ordered */
	int IMPORT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.InclusiveGateway <em>InclusiveGateway</em>}' class.
	 * @generated
	 */
	int INCLUSIVE_GATEWAY = 46;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY__ANY = 0;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY__ID = 1;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY__NAME = 3;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY__DEFAULT = 4;

	/** @generated @ordered */
	int INCLUSIVE_GATEWAY_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.InputSet <em>InputSet</em>}' class.
	 * @generated
	 */
	int INPUT_SET = 47;

	/** @generated @ordered */
	int INPUT_SET__ANY = 0;

	/** @generated @ordered */
	int INPUT_SET__ID = 1;

	/** @generated @ordered */
	int INPUT_SET__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int INPUT_SET__INPUTS = 3;

	/** @generated @ordered */
	int INPUT_SET_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Interface <em>Interface</em>}' class.
	 * @generated
	 */
	int INTERFACE = 48;

	/** @generated @ordered */
	int INTERFACE__ANY = 0;

	/** @generated @ordered */
	int INTERFACE__ID = 1;

	/** @generated @ordered */
	int INTERFACE__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int INTERFACE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.IntermediateReceiveEvent <em>IntermediateReceiveEvent</em>}' class.
	 * @generated
	 */
	int INTERMEDIATE_RECEIVE_EVENT = 49;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT__ANY = 0;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT__ID = 1;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT__NAME = 3;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT__TRIGGER = 4;

	/** @generated @ordered */
	int INTERMEDIATE_RECEIVE_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.IntermediateSendEvent <em>IntermediateSendEvent</em>}' class.
	 * @generated
	 */
	int INTERMEDIATE_SEND_EVENT = 50;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT__ANY = 0;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT__ID = 1;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT__NAME = 3;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT__RESULT = 4;

	/** @generated @ordered */
	int INTERMEDIATE_SEND_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.LinkEventDefinition <em>LinkEventDefinition</em>}' class.
	 * @generated
	 */
	int LINK_EVENT_DEFINITION = 51;

	/** @generated @ordered */
	int LINK_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int LINK_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int LINK_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int LINK_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.LoopCharacteristics <em>LoopCharacteristics</em>}' class.
	 * @generated
	 */
	int LOOP_CHARACTERISTICS = 52;

	/** @generated @ordered */
	int LOOP_CHARACTERISTICS__ANY = 0;

	/** @generated @ordered */
	int LOOP_CHARACTERISTICS__ID = 1;

	/** @generated @ordered */
	int LOOP_CHARACTERISTICS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int LOOP_CHARACTERISTICS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ManualTask <em>ManualTask</em>}' class.
	 * @generated
	 */
	int MANUAL_TASK = 53;

	/** @generated @ordered */
	int MANUAL_TASK__ANY = 0;

	/** @generated @ordered */
	int MANUAL_TASK__ID = 1;

	/** @generated @ordered */
	int MANUAL_TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int MANUAL_TASK__NAME = 3;

	/** @generated @ordered */
	int MANUAL_TASK__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int MANUAL_TASK__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int MANUAL_TASK_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Message <em>Message</em>}' class.
	 * @generated
	 */
	int MESSAGE = 54;

	/** @generated @ordered */
	int MESSAGE__ANY = 0;

	/** @generated @ordered */
	int MESSAGE__ID = 1;

	/** @generated @ordered */
	int MESSAGE__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int MESSAGE__NAME = 3;

	/** @generated @ordered */
	int MESSAGE_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.MessageEventDefinition <em>MessageEventDefinition</em>}' class.
	 * @generated
	 */
	int MESSAGE_EVENT_DEFINITION = 55;

	/** @generated @ordered */
	int MESSAGE_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int MESSAGE_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int MESSAGE_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int MESSAGE_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.MessageFlow <em>MessageFlow</em>}' class.
	 * @generated
	 */
	int MESSAGE_FLOW = 56;

	/** @generated @ordered */
	int MESSAGE_FLOW__ANY = 0;

	/** @generated @ordered */
	int MESSAGE_FLOW__ID = 1;

	/** @generated @ordered */
	int MESSAGE_FLOW__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int MESSAGE_FLOW__NAME = 3;

	/** @generated @ordered */
	int MESSAGE_FLOW__SOURCE_REF = 4;

	/** @generated @ordered */
	int MESSAGE_FLOW__TARGET_REF = 5;

	/** @generated @ordered */
	int MESSAGE_FLOW__MESSAGE_REF = 6;

	/** @generated @ordered */
	int MESSAGE_FLOW_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.MultiInstanceLoopCharacteristics <em>MultiInstanceLoopCharacteristics</em>}' class.
	 * @generated
	 */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS = 57;

	/** @generated @ordered */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ANY = 0;

	/** @generated @ordered */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ID = 1;

	/** @generated @ordered */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Operation <em>Operation</em>}' class.
	 * @generated
	 */
	int OPERATION = 58;

	/** @generated @ordered */
	int OPERATION__ANY = 0;

	/** @generated @ordered */
	int OPERATION__ID = 1;

	/** @generated @ordered */
	int OPERATION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int OPERATION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.OutputSet <em>OutputSet</em>}' class.
	 * @generated
	 */
	int OUTPUT_SET = 59;

	/** @generated @ordered */
	int OUTPUT_SET__ANY = 0;

	/** @generated @ordered */
	int OUTPUT_SET__ID = 1;

	/** @generated @ordered */
	int OUTPUT_SET__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int OUTPUT_SET__OUTPUTS = 3;

	/** @generated @ordered */
	int OUTPUT_SET_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ParallelGateway <em>ParallelGateway</em>}' class.
	 * @generated
	 */
	int PARALLEL_GATEWAY = 60;

	/** @generated @ordered */
	int PARALLEL_GATEWAY__ANY = 0;

	/** @generated @ordered */
	int PARALLEL_GATEWAY__ID = 1;

	/** @generated @ordered */
	int PARALLEL_GATEWAY__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PARALLEL_GATEWAY__NAME = 3;

	/** @generated @ordered */
	int PARALLEL_GATEWAY_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Parameter <em>Parameter</em>}' class.
	 * @generated
	 */
	int PARAMETER = 61;

	/** @generated @ordered */
	int PARAMETER__ANY = 0;

	/** @generated @ordered */
	int PARAMETER__ID = 1;

	/** @generated @ordered */
	int PARAMETER__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PARAMETER_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ParameterBinding <em>ParameterBinding</em>}' class.
	 * @generated
	 */
	int PARAMETER_BINDING = 62;

	/** @generated @ordered */
	int PARAMETER_BINDING__ANY = 0;

	/** @generated @ordered */
	int PARAMETER_BINDING__ID = 1;

	/** @generated @ordered */
	int PARAMETER_BINDING__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PARAMETER_BINDING_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Participant <em>Participant</em>}' class.
	 * @generated
	 */
	int PARTICIPANT = 63;

	/** @generated @ordered */
	int PARTICIPANT__ANY = 0;

	/** @generated @ordered */
	int PARTICIPANT__ID = 1;

	/** @generated @ordered */
	int PARTICIPANT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PARTICIPANT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PeopleAssignment <em>PeopleAssignment</em>}' class.
	 * @generated
	 */
	int PEOPLE_ASSIGNMENT = 64;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT__ANY = 0;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT__ID = 1;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PeopleAssignmentExpression <em>PeopleAssignmentExpression</em>}' class.
	 * @generated
	 */
	int PEOPLE_ASSIGNMENT_EXPRESSION = 65;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ANY = 0;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ID = 1;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_EXPRESSION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PeopleAssignmentLiteral <em>PeopleAssignmentLiteral</em>}' class.
	 * @generated
	 */
	int PEOPLE_ASSIGNMENT_LITERAL = 66;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_LITERAL__ANY = 0;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_LITERAL__ID = 1;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_LITERAL__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_LITERAL_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PeopleAssignmentPeopleGroup <em>PeopleAssignmentPeopleGroup</em>}' class.
	 * @generated
	 */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP = 67;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ANY = 0;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ID = 1;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PeopleGroup <em>PeopleGroup</em>}' class.
	 * @generated
	 */
	int PEOPLE_GROUP = 68;

	/** @generated @ordered */
	int PEOPLE_GROUP__ANY = 0;

	/** @generated @ordered */
	int PEOPLE_GROUP__ID = 1;

	/** @generated @ordered */
	int PEOPLE_GROUP__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PEOPLE_GROUP_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Performer <em>Performer</em>}' class.
	 * @generated
	 */
	int PERFORMER = 69;

	/** @generated @ordered */
	int PERFORMER__ANY = 0;

	/** @generated @ordered */
	int PERFORMER__ID = 1;

	/** @generated @ordered */
	int PERFORMER__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PERFORMER_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Pool <em>Pool</em>}' class.
	 * @generated
	 */
	int POOL = 70;

	/** @generated @ordered */
	int POOL__ANY = 0;

	/** @generated @ordered */
	int POOL__ID = 1;

	/** @generated @ordered */
	int POOL__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int POOL__NAME = 3;

	/** @generated @ordered */
	int POOL__PROCESS = 4;

	/** @generated @ordered */
	int POOL_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.PotentialOwner <em>PotentialOwner</em>}' class.
	 * @generated
	 */
	int POTENTIAL_OWNER = 71;

	/** @generated @ordered */
	int POTENTIAL_OWNER__ANY = 0;

	/** @generated @ordered */
	int POTENTIAL_OWNER__ID = 1;

	/** @generated @ordered */
	int POTENTIAL_OWNER__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int POTENTIAL_OWNER_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Process <em>Process</em>}' class.
	 * @generated
	 */
	int PROCESS = 72;

	/** @generated @ordered */
	int PROCESS__ANY = 0;

	/** @generated @ordered */
	int PROCESS__ID = 1;

	/** @generated @ordered */
	int PROCESS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int PROCESS__NAME = 3;

	/** @generated @ordered */
	int PROCESS__PROCESS_TYPE = 4;

	/** @generated @ordered */
	int PROCESS__FLOW_ELEMENT = 5;

	/** @generated @ordered */
	int PROCESS_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Rendering <em>Rendering</em>}' class.
	 * @generated
	 */
	int RENDERING = 73;

	/** @generated @ordered */
	int RENDERING__ANY = 0;

	/** @generated @ordered */
	int RENDERING__ID = 1;

	/** @generated @ordered */
	int RENDERING__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int RENDERING_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ReusableElement <em>ReusableElement</em>}' class.
	 * @generated
	 */
	int REUSABLE_ELEMENT = 74;

	/** @generated @ordered */
	int REUSABLE_ELEMENT__ANY = 0;

	/** @generated @ordered */
	int REUSABLE_ELEMENT__ID = 1;

	/** @generated @ordered */
	int REUSABLE_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int REUSABLE_ELEMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.RootElement <em>RootElement</em>}' class.
	 * @generated
	 */
	int ROOT_ELEMENT = 75;

	/** @generated @ordered */
	int ROOT_ELEMENT__ANY = 0;

	/** @generated @ordered */
	int ROOT_ELEMENT__ID = 1;

	/** @generated @ordered */
	int ROOT_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int ROOT_ELEMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.SequenceFlow <em>SequenceFlow</em>}' class.
	 * @generated
	 */
	int SEQUENCE_FLOW = 76;

	/** @generated @ordered */
	int SEQUENCE_FLOW__ANY = 0;

	/** @generated @ordered */
	int SEQUENCE_FLOW__ID = 1;

	/** @generated @ordered */
	int SEQUENCE_FLOW__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int SEQUENCE_FLOW__NAME = 3;

	/** @generated @ordered */
	int SEQUENCE_FLOW__SOURCE_REF = 4;

	/** @generated @ordered */
	int SEQUENCE_FLOW__TARGET_REF = 5;

	/** @generated @ordered */
	int SEQUENCE_FLOW_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Signal <em>Signal</em>}' class.
	 * @generated
	 */
	int SIGNAL = 77;

	/** @generated @ordered */
	int SIGNAL__ANY = 0;

	/** @generated @ordered */
	int SIGNAL__ID = 1;

	/** @generated @ordered */
	int SIGNAL__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int SIGNAL_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.SignalEventDefinition <em>SignalEventDefinition</em>}' class.
	 * @generated
	 */
	int SIGNAL_EVENT_DEFINITION = 78;

	/** @generated @ordered */
	int SIGNAL_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int SIGNAL_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int SIGNAL_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int SIGNAL_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.StandardLoopCharacteristics <em>StandardLoopCharacteristics</em>}' class.
	 * @generated
	 */
	int STANDARD_LOOP_CHARACTERISTICS = 79;

	/** @generated @ordered */
	int STANDARD_LOOP_CHARACTERISTICS__ANY = 0;

	/** @generated @ordered */
	int STANDARD_LOOP_CHARACTERISTICS__ID = 1;

	/** @generated @ordered */
	int STANDARD_LOOP_CHARACTERISTICS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int STANDARD_LOOP_CHARACTERISTICS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.StartEvent <em>StartEvent</em>}' class.
	 * @generated
	 */
	int START_EVENT = 80;

	/** @generated @ordered */
	int START_EVENT__ANY = 0;

	/** @generated @ordered */
	int START_EVENT__ID = 1;

	/** @generated @ordered */
	int START_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int START_EVENT__NAME = 3;

	/** @generated @ordered */
	int START_EVENT__TRIGGER = 4;

	/** @generated @ordered */
	int START_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.StructureDefinition <em>StructureDefinition</em>}' class.
	 * @generated
	 */
	int STRUCTURE_DEFINITION = 81;

	/** @generated @ordered */
	int STRUCTURE_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int STRUCTURE_DEFINITION__ID = 1;

	/** @generated @ordered */
	int STRUCTURE_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int STRUCTURE_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.SubProcess <em>SubProcess</em>}' class.
	 * @generated
	 */
	int SUB_PROCESS = 82;

	/** @generated @ordered */
	int SUB_PROCESS__ANY = 0;

	/** @generated @ordered */
	int SUB_PROCESS__ID = 1;

	/** @generated @ordered */
	int SUB_PROCESS__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int SUB_PROCESS__NAME = 3;

	/** @generated @ordered */
	int SUB_PROCESS__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int SUB_PROCESS__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int SUB_PROCESS_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.Task <em>Task</em>}' class.
	 * @generated
	 */
	int TASK = 83;

	/** @generated @ordered */
	int TASK__ANY = 0;

	/** @generated @ordered */
	int TASK__ID = 1;

	/** @generated @ordered */
	int TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int TASK__NAME = 3;

	/** @generated @ordered */
	int TASK__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int TASK__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int TASK_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.TerminateEventDefinition <em>TerminateEventDefinition</em>}' class.
	 * @generated
	 */
	int TERMINATE_EVENT_DEFINITION = 84;

	/** @generated @ordered */
	int TERMINATE_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int TERMINATE_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int TERMINATE_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int TERMINATE_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ThrowEvent <em>ThrowEvent</em>}' class.
	 * @generated
	 */
	int THROW_EVENT = 85;

	/** @generated @ordered */
	int THROW_EVENT__ANY = 0;

	/** @generated @ordered */
	int THROW_EVENT__ID = 1;

	/** @generated @ordered */
	int THROW_EVENT__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int THROW_EVENT__NAME = 3;

	/** @generated @ordered */
	int THROW_EVENT__RESULT = 4;

	/** @generated @ordered */
	int THROW_EVENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.TimerEventDefinition <em>TimerEventDefinition</em>}' class.
	 * @generated
	 */
	int TIMER_EVENT_DEFINITION = 86;

	/** @generated @ordered */
	int TIMER_EVENT_DEFINITION__ANY = 0;

	/** @generated @ordered */
	int TIMER_EVENT_DEFINITION__ID = 1;

	/** @generated @ordered */
	int TIMER_EVENT_DEFINITION__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int TIMER_EVENT_DEFINITION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.UserTask <em>UserTask</em>}' class.
	 * @generated
	 */
	int USER_TASK = 87;

	/** @generated @ordered */
	int USER_TASK__ANY = 0;

	/** @generated @ordered */
	int USER_TASK__ID = 1;

	/** @generated @ordered */
	int USER_TASK__ANY_ATTRIBUTE = 2;

	/** @generated @ordered */
	int USER_TASK__NAME = 3;

	/** @generated @ordered */
	int USER_TASK__ACTIVITY_REQUIREMENT = 4;

	/** @generated @ordered */
	int USER_TASK__ACTIVITY_RESULT = 5;

	/** @generated @ordered */
	int USER_TASK_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.bpmn20.ProcessType <em>ProcessType</em>}' enum.
	 * @generated
	 */
	int PROCESS_TYPE = 88;

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Activity <em>Activity</em>}'.
	 * @generated
	 */
	EClass getActivity();

	/** @generated */
	EReference getActivity_ActivityRequirement();

	/** @generated */
	EReference getActivity_ActivityResult();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ActivityDataRequirement <em>ActivityDataRequirement</em>}'.
	 * @generated
	 */
	EClass getActivityDataRequirement();

	/** @generated */
	EReference getActivityDataRequirement_DataInput();

	/** @generated */
	EReference getActivityDataRequirement_InputSet();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ActivityDataResult <em>ActivityDataResult</em>}'.
	 * @generated
	 */
	EClass getActivityDataResult();

	/** @generated */
	EReference getActivityDataResult_DataOutput();

	/** @generated */
	EReference getActivityDataResult_OutputSet();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ActivityRequirement <em>ActivityRequirement</em>}'.
	 * @generated
	 */
	EClass getActivityRequirement();

	/** @generated */
	EReference getActivityRequirement_Activity();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ActivityResult <em>ActivityResult</em>}'.
	 * @generated
	 */
	EClass getActivityResult();

	/** @generated */
	EReference getActivityResult_Activity();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Artifact <em>Artifact</em>}'.
	 * @generated
	 */
	EClass getArtifact();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Assignment <em>Assignment</em>}'.
	 * @generated
	 */
	EClass getAssignment();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.BaseElement <em>BaseElement</em>}'.
	 * @generated
	 */
	EClass getBaseElement();

	/** @generated */
	EAttribute getBaseElement_Any();

	/** @generated */
	EAttribute getBaseElement_Id();

	/** @generated */
	EAttribute getBaseElement_AnyAttribute();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.BoundaryEvent <em>BoundaryEvent</em>}'.
	 * @generated
	 */
	EClass getBoundaryEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.CallActivity <em>CallActivity</em>}'.
	 * @generated
	 */
	EClass getCallActivity();

	/** @generated */
	EReference getCallActivity_CalledElement();

	/** @generated */
	EAttribute getCallActivity_CalledElementQName();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.CallableElement <em>CallableElement</em>}'.
	 * @generated
	 */
	EClass getCallableElement();

	/** @generated */
	EAttribute getCallableElement_Name();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.CancelEventDefinition <em>CancelEventDefinition</em>}'.
	 * @generated
	 */
	EClass getCancelEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.CatchEvent <em>CatchEvent</em>}'.
	 * @generated
	 */
	EClass getCatchEvent();

	/** @generated */
	EReference getCatchEvent_Trigger();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Choreography <em>Choreography</em>}'.
	 * @generated
	 */
	EClass getChoreography();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ChoreographyReference <em>ChoreographyReference</em>}'.
	 * @generated
	 */
	EClass getChoreographyReference();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ChoreographySubProcess <em>ChoreographySubProcess</em>}'.
	 * @generated
	 */
	EClass getChoreographySubProcess();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ChoreographyTask <em>ChoreographyTask</em>}'.
	 * @generated
	 */
	EClass getChoreographyTask();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Collaboration <em>Collaboration</em>}'.
	 * @generated
	 */
	EClass getCollaboration();

	/** @generated */
	EAttribute getCollaboration_Name();

	/** @generated */
	EReference getCollaboration_Pool();

	/** @generated */
	EReference getCollaboration_MessageFlow();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.CompensateEventDefinition <em>CompensateEventDefinition</em>}'.
	 * @generated
	 */
	EClass getCompensateEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ComplexGateway <em>ComplexGateway</em>}'.
	 * @generated
	 */
	EClass getComplexGateway();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ConditionalEventDefinition <em>ConditionalEventDefinition</em>}'.
	 * @generated
	 */
	EClass getConditionalEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.DataAssociation <em>DataAssociation</em>}'.
	 * @generated
	 */
	EClass getDataAssociation();

	/** @generated */
	EReference getDataAssociation_SourceRef();

	/** @generated */
	EReference getDataAssociation_TargetRef();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.DataInput <em>DataInput</em>}'.
	 * @generated
	 */
	EClass getDataInput();

	/** @generated */
	EReference getDataInput_Requirement();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.DataObject <em>DataObject</em>}'.
	 * @generated
	 */
	EClass getDataObject();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.DataOutput <em>DataOutput</em>}'.
	 * @generated
	 */
	EClass getDataOutput();

	/** @generated */
	EReference getDataOutput_Result();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Definitions <em>Definitions</em>}'.
	 * @generated
	 */
	EClass getDefinitions();

	/** @generated */
	EAttribute getDefinitions_TargetNamespace();

	/** @generated */
	EReference getDefinitions_Import();

	/** @generated */
	EReference getDefinitions_Extension();

	/** @generated */
	EReference getDefinitions_ReusableElement();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.DocumentRoot <em>DocumentRoot</em>}'.
	 * @generated
	 */
	EClass getDocumentRoot();

	/** @generated */
	EAttribute getDocumentRoot_Mixed();

	/** @generated */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/** @generated */
	EReference getDocumentRoot_XSISchemaLocation();

	/** @generated */
	EReference getDocumentRoot_Definitions();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Documentation <em>Documentation</em>}'.
	 * @generated
	 */
	EClass getDocumentation();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.EndEvent <em>EndEvent</em>}'.
	 * @generated
	 */
	EClass getEndEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Error <em>Error</em>}'.
	 * @generated
	 */
	EClass getError();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ErrorEventDefinition <em>ErrorEventDefinition</em>}'.
	 * @generated
	 */
	EClass getErrorEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Escalation <em>Escalation</em>}'.
	 * @generated
	 */
	EClass getEscalation();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.EscalationEventDefinition <em>EscalationEventDefinition</em>}'.
	 * @generated
	 */
	EClass getEscalationEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Event <em>Event</em>}'.
	 * @generated
	 */
	EClass getEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.EventBasedGateway <em>EventBasedGateway</em>}'.
	 * @generated
	 */
	EClass getEventBasedGateway();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.EventDefinition <em>EventDefinition</em>}'.
	 * @generated
	 */
	EClass getEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ExclusiveGateway <em>ExclusiveGateway</em>}'.
	 * @generated
	 */
	EClass getExclusiveGateway();

	/** @generated */
	EReference getExclusiveGateway_Default();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Expression <em>Expression</em>}'.
	 * @generated
	 */
	EClass getExpression();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Extension <em>Extension</em>}'.
	 * @generated
	 */
	EClass getExtension();

	/** @generated */
	EAttribute getExtension_Definition();

	/** @generated */
	EAttribute getExtension_MustUnderstand();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.FlowElement <em>FlowElement</em>}'.
	 * @generated
	 */
	EClass getFlowElement();

	/** @generated */
	EAttribute getFlowElement_Name();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.FormalExpression <em>FormalExpression</em>}'.
	 * @generated
	 */
	EClass getFormalExpression();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Gateway <em>Gateway</em>}'.
	 * @generated
	 */
	EClass getGateway();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.GlobalChoreographyTask <em>GlobalChoreographyTask</em>}'.
	 * @generated
	 */
	EClass getGlobalChoreographyTask();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.GlobalTask <em>GlobalTask</em>}'.
	 * @generated
	 */
	EClass getGlobalTask();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.HumanPerformer <em>HumanPerformer</em>}'.
	 * @generated
	 */
	EClass getHumanPerformer();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Import <em>Import</em>}'.
	 * @generated
	 */
	EClass getImport();

	/** @generated */
	EAttribute getImport_ImportType();

	/** @generated */
	EAttribute getImport_Location();

	/** @generated */
	EAttribute getImport_Namespace();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.InclusiveGateway <em>InclusiveGateway</em>}'.
	 * @generated
	 */
	EClass getInclusiveGateway();

	/** @generated */
	EReference getInclusiveGateway_Default();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.InputSet <em>InputSet</em>}'.
	 * @generated
	 */
	EClass getInputSet();

	/** @generated */
	EReference getInputSet_Inputs();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Interface <em>Interface</em>}'.
	 * @generated
	 */
	EClass getInterface();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.IntermediateReceiveEvent <em>IntermediateReceiveEvent</em>}'.
	 * @generated
	 */
	EClass getIntermediateReceiveEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.IntermediateSendEvent <em>IntermediateSendEvent</em>}'.
	 * @generated
	 */
	EClass getIntermediateSendEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.LinkEventDefinition <em>LinkEventDefinition</em>}'.
	 * @generated
	 */
	EClass getLinkEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.LoopCharacteristics <em>LoopCharacteristics</em>}'.
	 * @generated
	 */
	EClass getLoopCharacteristics();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ManualTask <em>ManualTask</em>}'.
	 * @generated
	 */
	EClass getManualTask();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Message <em>Message</em>}'.
	 * @generated
	 */
	EClass getMessage();

	/** @generated */
	EAttribute getMessage_Name();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.MessageEventDefinition <em>MessageEventDefinition</em>}'.
	 * @generated
	 */
	EClass getMessageEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.MessageFlow <em>MessageFlow</em>}'.
	 * @generated
	 */
	EClass getMessageFlow();

	/** @generated */
	EAttribute getMessageFlow_Name();

	/** @generated */
	EReference getMessageFlow_SourceRef();

	/** @generated */
	EReference getMessageFlow_TargetRef();

	/** @generated */
	EReference getMessageFlow_MessageRef();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.MultiInstanceLoopCharacteristics <em>MultiInstanceLoopCharacteristics</em>}'.
	 * @generated
	 */
	EClass getMultiInstanceLoopCharacteristics();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Operation <em>Operation</em>}'.
	 * @generated
	 */
	EClass getOperation();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.OutputSet <em>OutputSet</em>}'.
	 * @generated
	 */
	EClass getOutputSet();

	/** @generated */
	EReference getOutputSet_Outputs();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ParallelGateway <em>ParallelGateway</em>}'.
	 * @generated
	 */
	EClass getParallelGateway();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Parameter <em>Parameter</em>}'.
	 * @generated
	 */
	EClass getParameter();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ParameterBinding <em>ParameterBinding</em>}'.
	 * @generated
	 */
	EClass getParameterBinding();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Participant <em>Participant</em>}'.
	 * @generated
	 */
	EClass getParticipant();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PeopleAssignment <em>PeopleAssignment</em>}'.
	 * @generated
	 */
	EClass getPeopleAssignment();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PeopleAssignmentExpression <em>PeopleAssignmentExpression</em>}'.
	 * @generated
	 */
	EClass getPeopleAssignmentExpression();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PeopleAssignmentLiteral <em>PeopleAssignmentLiteral</em>}'.
	 * @generated
	 */
	EClass getPeopleAssignmentLiteral();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PeopleAssignmentPeopleGroup <em>PeopleAssignmentPeopleGroup</em>}'.
	 * @generated
	 */
	EClass getPeopleAssignmentPeopleGroup();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PeopleGroup <em>PeopleGroup</em>}'.
	 * @generated
	 */
	EClass getPeopleGroup();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Performer <em>Performer</em>}'.
	 * @generated
	 */
	EClass getPerformer();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Pool <em>Pool</em>}'.
	 * @generated
	 */
	EClass getPool();

	/** @generated */
	EAttribute getPool_Name();

	/** @generated */
	EReference getPool_Process();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.PotentialOwner <em>PotentialOwner</em>}'.
	 * @generated
	 */
	EClass getPotentialOwner();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Process <em>Process</em>}'.
	 * @generated
	 */
	EClass getProcess();

	/** @generated */
	EAttribute getProcess_ProcessType();

	/** @generated */
	EReference getProcess_FlowElement();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Rendering <em>Rendering</em>}'.
	 * @generated
	 */
	EClass getRendering();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ReusableElement <em>ReusableElement</em>}'.
	 * @generated
	 */
	EClass getReusableElement();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.RootElement <em>RootElement</em>}'.
	 * @generated
	 */
	EClass getRootElement();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.SequenceFlow <em>SequenceFlow</em>}'.
	 * @generated
	 */
	EClass getSequenceFlow();

	/** @generated */
	EReference getSequenceFlow_SourceRef();

	/** @generated */
	EReference getSequenceFlow_TargetRef();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Signal <em>Signal</em>}'.
	 * @generated
	 */
	EClass getSignal();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.SignalEventDefinition <em>SignalEventDefinition</em>}'.
	 * @generated
	 */
	EClass getSignalEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.StandardLoopCharacteristics <em>StandardLoopCharacteristics</em>}'.
	 * @generated
	 */
	EClass getStandardLoopCharacteristics();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.StartEvent <em>StartEvent</em>}'.
	 * @generated
	 */
	EClass getStartEvent();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.StructureDefinition <em>StructureDefinition</em>}'.
	 * @generated
	 */
	EClass getStructureDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.SubProcess <em>SubProcess</em>}'.
	 * @generated
	 */
	EClass getSubProcess();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.Task <em>Task</em>}'.
	 * @generated
	 */
	EClass getTask();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.TerminateEventDefinition <em>TerminateEventDefinition</em>}'.
	 * @generated
	 */
	EClass getTerminateEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.ThrowEvent <em>ThrowEvent</em>}'.
	 * @generated
	 */
	EClass getThrowEvent();

	/** @generated */
	EReference getThrowEvent_Result();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.TimerEventDefinition <em>TimerEventDefinition</em>}'.
	 * @generated
	 */
	EClass getTimerEventDefinition();

	/**
	 * Returns the meta object for class '{@link com.ibm.bpmn20.UserTask <em>UserTask</em>}'.
	 * @generated
	 */
	EClass getUserTask();

	/** @generated */
	EEnum getProcessType();

	/** @generated */
	Bpmn20Factory getBpmn20Factory();

	/**
	 * Defines literals for the meta objects that represent each class, each feature of each class and each enum.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass ACTIVITY = eINSTANCE.getActivity();

		/** @generated */
		EReference ACTIVITY__ACTIVITY_REQUIREMENT = eINSTANCE.getActivity_ActivityRequirement();

		/** @generated */
		EReference ACTIVITY__ACTIVITY_RESULT = eINSTANCE.getActivity_ActivityResult();

		/** @generated */
		EClass ACTIVITY_DATA_REQUIREMENT = eINSTANCE.getActivityDataRequirement();

		/** @generated */
		EReference ACTIVITY_DATA_REQUIREMENT__DATA_INPUT = eINSTANCE.getActivityDataRequirement_DataInput();

		/** @generated */
		EReference ACTIVITY_DATA_REQUIREMENT__INPUT_SET = eINSTANCE.getActivityDataRequirement_InputSet();

		/** @generated */
		EClass ACTIVITY_DATA_RESULT = eINSTANCE.getActivityDataResult();

		/** @generated */
		EReference ACTIVITY_DATA_RESULT__DATA_OUTPUT = eINSTANCE.getActivityDataResult_DataOutput();

		/** @generated */
		EReference ACTIVITY_DATA_RESULT__OUTPUT_SET = eINSTANCE.getActivityDataResult_OutputSet();

		/** @generated */
		EClass ACTIVITY_REQUIREMENT = eINSTANCE.getActivityRequirement();

		/** @generated */
		EReference ACTIVITY_REQUIREMENT__ACTIVITY = eINSTANCE.getActivityRequirement_Activity();

		/** @generated */
		EClass ACTIVITY_RESULT = eINSTANCE.getActivityResult();

		/** @generated */
		EReference ACTIVITY_RESULT__ACTIVITY = eINSTANCE.getActivityResult_Activity();

		/** @generated */
		EClass ARTIFACT = eINSTANCE.getArtifact();

		/** @generated */
		EClass ASSIGNMENT = eINSTANCE.getAssignment();

		/** @generated */
		EClass BASE_ELEMENT = eINSTANCE.getBaseElement();

		/** @generated */
		EAttribute BASE_ELEMENT__ANY = eINSTANCE.getBaseElement_Any();

		/** @generated */
		EAttribute BASE_ELEMENT__ID = eINSTANCE.getBaseElement_Id();

		/** @generated */
		EAttribute BASE_ELEMENT__ANY_ATTRIBUTE = eINSTANCE.getBaseElement_AnyAttribute();

		/** @generated */
		EClass BOUNDARY_EVENT = eINSTANCE.getBoundaryEvent();

		/** @generated */
		EClass CALL_ACTIVITY = eINSTANCE.getCallActivity();

		/** @generated */
		EReference CALL_ACTIVITY__CALLED_ELEMENT = eINSTANCE.getCallActivity_CalledElement();

		/** @generated */
		EAttribute CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME = eINSTANCE.getCallActivity_CalledElementQName();

		/** @generated */
		EClass CALLABLE_ELEMENT = eINSTANCE.getCallableElement();

		/** @generated */
		EAttribute CALLABLE_ELEMENT__NAME = eINSTANCE.getCallableElement_Name();

		/** @generated */
		EClass CANCEL_EVENT_DEFINITION = eINSTANCE.getCancelEventDefinition();

		/** @generated */
		EClass CATCH_EVENT = eINSTANCE.getCatchEvent();

		/** @generated */
		EReference CATCH_EVENT__TRIGGER = eINSTANCE.getCatchEvent_Trigger();

		/** @generated */
		EClass CHOREOGRAPHY = eINSTANCE.getChoreography();

		/** @generated */
		EClass CHOREOGRAPHY_REFERENCE = eINSTANCE.getChoreographyReference();

		/** @generated */
		EClass CHOREOGRAPHY_SUB_PROCESS = eINSTANCE.getChoreographySubProcess();

		/** @generated */
		EClass CHOREOGRAPHY_TASK = eINSTANCE.getChoreographyTask();

		/** @generated */
		EClass COLLABORATION = eINSTANCE.getCollaboration();

		/** @generated */
		EAttribute COLLABORATION__NAME = eINSTANCE.getCollaboration_Name();

		/** @generated */
		EReference COLLABORATION__POOL = eINSTANCE.getCollaboration_Pool();

		/** @generated */
		EReference COLLABORATION__MESSAGE_FLOW = eINSTANCE.getCollaboration_MessageFlow();

		/** @generated */
		EClass COMPENSATE_EVENT_DEFINITION = eINSTANCE.getCompensateEventDefinition();

		/** @generated */
		EClass COMPLEX_GATEWAY = eINSTANCE.getComplexGateway();

		/** @generated */
		EClass CONDITIONAL_EVENT_DEFINITION = eINSTANCE.getConditionalEventDefinition();

		/** @generated */
		EClass DATA_ASSOCIATION = eINSTANCE.getDataAssociation();

		/** @generated */
		EReference DATA_ASSOCIATION__SOURCE_REF = eINSTANCE.getDataAssociation_SourceRef();

		/** @generated */
		EReference DATA_ASSOCIATION__TARGET_REF = eINSTANCE.getDataAssociation_TargetRef();

		/** @generated */
		EClass DATA_INPUT = eINSTANCE.getDataInput();

		/** @generated */
		EReference DATA_INPUT__REQUIREMENT = eINSTANCE.getDataInput_Requirement();

		/** @generated */
		EClass DATA_OBJECT = eINSTANCE.getDataObject();

		/** @generated */
		EClass DATA_OUTPUT = eINSTANCE.getDataOutput();

		/** @generated */
		EReference DATA_OUTPUT__RESULT = eINSTANCE.getDataOutput_Result();

		/** @generated */
		EClass DEFINITIONS = eINSTANCE.getDefinitions();

		/** @generated */
		EAttribute DEFINITIONS__TARGET_NAMESPACE = eINSTANCE.getDefinitions_TargetNamespace();

		/** @generated */
		EReference DEFINITIONS__IMPORT = eINSTANCE.getDefinitions_Import();

		/** @generated */
		EReference DEFINITIONS__EXTENSION = eINSTANCE.getDefinitions_Extension();

		/** @generated */
		EReference DEFINITIONS__REUSABLE_ELEMENT = eINSTANCE.getDefinitions_ReusableElement();

		/** @generated */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/** @generated */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/** @generated */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/** @generated */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/** @generated */
		EReference DOCUMENT_ROOT__DEFINITIONS = eINSTANCE.getDocumentRoot_Definitions();

		/** @generated */
		EClass DOCUMENTATION = eINSTANCE.getDocumentation();

		/** @generated */
		EClass END_EVENT = eINSTANCE.getEndEvent();

		/** @generated */
		EClass ERROR = eINSTANCE.getError();

		/** @generated */
		EClass ERROR_EVENT_DEFINITION = eINSTANCE.getErrorEventDefinition();

		/** @generated */
		EClass ESCALATION = eINSTANCE.getEscalation();

		/** @generated */
		EClass ESCALATION_EVENT_DEFINITION = eINSTANCE.getEscalationEventDefinition();

		/** @generated */
		EClass EVENT = eINSTANCE.getEvent();

		/** @generated */
		EClass EVENT_BASED_GATEWAY = eINSTANCE.getEventBasedGateway();

		/** @generated */
		EClass EVENT_DEFINITION = eINSTANCE.getEventDefinition();

		/** @generated */
		EClass EXCLUSIVE_GATEWAY = eINSTANCE.getExclusiveGateway();

		/** @generated */
		EReference EXCLUSIVE_GATEWAY__DEFAULT = eINSTANCE.getExclusiveGateway_Default();

		/** @generated */
		EClass EXPRESSION = eINSTANCE.getExpression();

		/** @generated */
		EClass EXTENSION = eINSTANCE.getExtension();

		/** @generated */
		EAttribute EXTENSION__DEFINITION = eINSTANCE.getExtension_Definition();

		/** @generated */
		EAttribute EXTENSION__MUST_UNDERSTAND = eINSTANCE.getExtension_MustUnderstand();

		/** @generated */
		EClass FLOW_ELEMENT = eINSTANCE.getFlowElement();

		/** @generated */
		EAttribute FLOW_ELEMENT__NAME = eINSTANCE.getFlowElement_Name();

		/** @generated */
		EClass FORMAL_EXPRESSION = eINSTANCE.getFormalExpression();

		/** @generated */
		EClass GATEWAY = eINSTANCE.getGateway();

		/** @generated */
		EClass GLOBAL_CHOREOGRAPHY_TASK = eINSTANCE.getGlobalChoreographyTask();

		/** @generated */
		EClass GLOBAL_TASK = eINSTANCE.getGlobalTask();

		/** @generated */
		EClass HUMAN_PERFORMER = eINSTANCE.getHumanPerformer();

		/** @generated */
		EClass IMPORT = eINSTANCE.getImport();

		/** @generated */
		EAttribute IMPORT__IMPORT_TYPE = eINSTANCE.getImport_ImportType();

		/** @generated */
		EAttribute IMPORT__LOCATION = eINSTANCE.getImport_Location();

		/** @generated */
		EAttribute IMPORT__NAMESPACE = eINSTANCE.getImport_Namespace();

		/** @generated */
		EClass INCLUSIVE_GATEWAY = eINSTANCE.getInclusiveGateway();

		/** @generated */
		EReference INCLUSIVE_GATEWAY__DEFAULT = eINSTANCE.getInclusiveGateway_Default();

		/** @generated */
		EClass INPUT_SET = eINSTANCE.getInputSet();

		/** @generated */
		EReference INPUT_SET__INPUTS = eINSTANCE.getInputSet_Inputs();

		/** @generated */
		EClass INTERFACE = eINSTANCE.getInterface();

		/** @generated */
		EClass INTERMEDIATE_RECEIVE_EVENT = eINSTANCE.getIntermediateReceiveEvent();

		/** @generated */
		EClass INTERMEDIATE_SEND_EVENT = eINSTANCE.getIntermediateSendEvent();

		/** @generated */
		EClass LINK_EVENT_DEFINITION = eINSTANCE.getLinkEventDefinition();

		/** @generated */
		EClass LOOP_CHARACTERISTICS = eINSTANCE.getLoopCharacteristics();

		/** @generated */
		EClass MANUAL_TASK = eINSTANCE.getManualTask();

		/** @generated */
		EClass MESSAGE = eINSTANCE.getMessage();

		/** @generated */
		EAttribute MESSAGE__NAME = eINSTANCE.getMessage_Name();

		/** @generated */
		EClass MESSAGE_EVENT_DEFINITION = eINSTANCE.getMessageEventDefinition();

		/** @generated */
		EClass MESSAGE_FLOW = eINSTANCE.getMessageFlow();

		/** @generated */
		EAttribute MESSAGE_FLOW__NAME = eINSTANCE.getMessageFlow_Name();

		/** @generated */
		EReference MESSAGE_FLOW__SOURCE_REF = eINSTANCE.getMessageFlow_SourceRef();

		/** @generated */
		EReference MESSAGE_FLOW__TARGET_REF = eINSTANCE.getMessageFlow_TargetRef();

		/** @generated */
		EReference MESSAGE_FLOW__MESSAGE_REF = eINSTANCE.getMessageFlow_MessageRef();

		/** @generated */
		EClass MULTI_INSTANCE_LOOP_CHARACTERISTICS = eINSTANCE.getMultiInstanceLoopCharacteristics();

		/** @generated */
		EClass OPERATION = eINSTANCE.getOperation();

		/** @generated */
		EClass OUTPUT_SET = eINSTANCE.getOutputSet();

		/** @generated */
		EReference OUTPUT_SET__OUTPUTS = eINSTANCE.getOutputSet_Outputs();

		/** @generated */
		EClass PARALLEL_GATEWAY = eINSTANCE.getParallelGateway();

		/** @generated */
		EClass PARAMETER = eINSTANCE.getParameter();

		/** @generated */
		EClass PARAMETER_BINDING = eINSTANCE.getParameterBinding();

		/** @generated */
		EClass PARTICIPANT = eINSTANCE.getParticipant();

		/** @generated */
		EClass PEOPLE_ASSIGNMENT = eINSTANCE.getPeopleAssignment();

		/** @generated */
		EClass PEOPLE_ASSIGNMENT_EXPRESSION = eINSTANCE.getPeopleAssignmentExpression();

		/** @generated */
		EClass PEOPLE_ASSIGNMENT_LITERAL = eINSTANCE.getPeopleAssignmentLiteral();

		/** @generated */
		EClass PEOPLE_ASSIGNMENT_PEOPLE_GROUP = eINSTANCE.getPeopleAssignmentPeopleGroup();

		/** @generated */
		EClass PEOPLE_GROUP = eINSTANCE.getPeopleGroup();

		/** @generated */
		EClass PERFORMER = eINSTANCE.getPerformer();

		/** @generated */
		EClass POOL = eINSTANCE.getPool();

		/** @generated */
		EAttribute POOL__NAME = eINSTANCE.getPool_Name();

		/** @generated */
		EReference POOL__PROCESS = eINSTANCE.getPool_Process();

		/** @generated */
		EClass POTENTIAL_OWNER = eINSTANCE.getPotentialOwner();

		/** @generated */
		EClass PROCESS = eINSTANCE.getProcess();

		/** @generated */
		EAttribute PROCESS__PROCESS_TYPE = eINSTANCE.getProcess_ProcessType();

		/** @generated */
		EReference PROCESS__FLOW_ELEMENT = eINSTANCE.getProcess_FlowElement();

		/** @generated */
		EClass RENDERING = eINSTANCE.getRendering();

		/** @generated */
		EClass REUSABLE_ELEMENT = eINSTANCE.getReusableElement();

		/** @generated */
		EClass ROOT_ELEMENT = eINSTANCE.getRootElement();

		/** @generated */
		EClass SEQUENCE_FLOW = eINSTANCE.getSequenceFlow();

		/** @generated */
		EReference SEQUENCE_FLOW__SOURCE_REF = eINSTANCE.getSequenceFlow_SourceRef();

		/** @generated */
		EReference SEQUENCE_FLOW__TARGET_REF = eINSTANCE.getSequenceFlow_TargetRef();

		/** @generated */
		EClass SIGNAL = eINSTANCE.getSignal();

		/** @generated */
		EClass SIGNAL_EVENT_DEFINITION = eINSTANCE.getSignalEventDefinition();

		/** @generated */
		EClass STANDARD_LOOP_CHARACTERISTICS = eINSTANCE.getStandardLoopCharacteristics();

		/** @generated */
		EClass START_EVENT = eINSTANCE.getStartEvent();

		/** @generated */
		EClass STRUCTURE_DEFINITION = eINSTANCE.getStructureDefinition();

		/** @generated */
		EClass SUB_PROCESS = eINSTANCE.getSubProcess();

		/** @generated */
		EClass TASK = eINSTANCE.getTask();

		/** @generated */
		EClass TERMINATE_EVENT_DEFINITION = eINSTANCE.getTerminateEventDefinition();

		/** @generated */
		EClass THROW_EVENT = eINSTANCE.getThrowEvent();

		/** @generated */
		EReference THROW_EVENT__RESULT = eINSTANCE.getThrowEvent_Result();

		/** @generated */
		EClass TIMER_EVENT_DEFINITION = eINSTANCE.getTimerEventDefinition();

		/** @generated */
		EClass USER_TASK = eINSTANCE.getUserTask();

		/** @generated */
		EEnum PROCESS_TYPE = eINSTANCE.getProcessType();

	}

} //Bpmn20Package
