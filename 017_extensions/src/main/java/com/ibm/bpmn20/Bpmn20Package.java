/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions create, each an element with an XML ID
 * and open content (elements and attributes of other namespaces, where the extensions, Dublin Core
 * and base features are kept), and the document root that holds the definitions.
 */
package com.ibm.bpmn20;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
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

	/** @generated */
	int BASE_ELEMENT = 2;

	/** @generated */
	int BASE_ELEMENT__ANY = 0;

	/** @generated */
	int BASE_ELEMENT__ID = 1;

	/** @generated */
	int BASE_ELEMENT__ANY_ATTRIBUTE = 2;

	/** @generated */
	int BASE_ELEMENT_FEATURE_COUNT = 3;

	/** @generated */
	int DOCUMENT_ROOT = 19;

	/** @generated */
	int DOCUMENT_ROOT__MIXED = 0;

	/** @generated */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/** @generated */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/** @generated */
	int DOCUMENT_ROOT__DEFINITIONS = 3;

	/** @generated */
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	/** @generated */
	int ACTIVITY_DATA_REQUIREMENT = 0;

	/** @generated */
	int ACTIVITY_DATA_REQUIREMENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ACTIVITY_DATA_REQUIREMENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ACTIVITY_DATA_REQUIREMENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ACTIVITY_DATA_REQUIREMENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int ACTIVITY_DATA_RESULT = 1;

	/** @generated */
	int ACTIVITY_DATA_RESULT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ACTIVITY_DATA_RESULT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ACTIVITY_DATA_RESULT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ACTIVITY_DATA_RESULT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int BOUNDARY_EVENT = 3;

	/** @generated */
	int BOUNDARY_EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int BOUNDARY_EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int BOUNDARY_EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int BOUNDARY_EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CALL_ACTIVITY = 4;

	/** @generated */
	int CALL_ACTIVITY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CALL_ACTIVITY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CALL_ACTIVITY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CALL_ACTIVITY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CANCEL_EVENT_DEFINITION = 5;

	/** @generated */
	int CANCEL_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CANCEL_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CANCEL_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CANCEL_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CHOREOGRAPHY = 6;

	/** @generated */
	int CHOREOGRAPHY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CHOREOGRAPHY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CHOREOGRAPHY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CHOREOGRAPHY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CHOREOGRAPHY_REFERENCE = 7;

	/** @generated */
	int CHOREOGRAPHY_REFERENCE__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CHOREOGRAPHY_REFERENCE__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CHOREOGRAPHY_REFERENCE__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CHOREOGRAPHY_REFERENCE_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CHOREOGRAPHY_SUB_PROCESS = 8;

	/** @generated */
	int CHOREOGRAPHY_SUB_PROCESS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CHOREOGRAPHY_SUB_PROCESS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CHOREOGRAPHY_SUB_PROCESS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CHOREOGRAPHY_SUB_PROCESS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CHOREOGRAPHY_TASK = 9;

	/** @generated */
	int CHOREOGRAPHY_TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CHOREOGRAPHY_TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CHOREOGRAPHY_TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CHOREOGRAPHY_TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int COLLABORATION = 10;

	/** @generated */
	int COLLABORATION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int COLLABORATION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int COLLABORATION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int COLLABORATION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int COMPENSATE_EVENT_DEFINITION = 11;

	/** @generated */
	int COMPENSATE_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int COMPENSATE_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int COMPENSATE_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int COMPENSATE_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int COMPLEX_GATEWAY = 12;

	/** @generated */
	int COMPLEX_GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int COMPLEX_GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int COMPLEX_GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int COMPLEX_GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int CONDITIONAL_EVENT_DEFINITION = 13;

	/** @generated */
	int CONDITIONAL_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int CONDITIONAL_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int CONDITIONAL_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int CONDITIONAL_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DATA_ASSOCIATION = 14;

	/** @generated */
	int DATA_ASSOCIATION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DATA_ASSOCIATION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DATA_ASSOCIATION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DATA_ASSOCIATION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DATA_INPUT = 15;

	/** @generated */
	int DATA_INPUT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DATA_INPUT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DATA_INPUT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DATA_INPUT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DATA_OBJECT = 16;

	/** @generated */
	int DATA_OBJECT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DATA_OBJECT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DATA_OBJECT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DATA_OBJECT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DATA_OUTPUT = 17;

	/** @generated */
	int DATA_OUTPUT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DATA_OUTPUT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DATA_OUTPUT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DATA_OUTPUT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DEFINITIONS = 18;

	/** @generated */
	int DEFINITIONS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DEFINITIONS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DEFINITIONS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DEFINITIONS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int DOCUMENTATION = 20;

	/** @generated */
	int DOCUMENTATION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int DOCUMENTATION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int DOCUMENTATION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int DOCUMENTATION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int END_EVENT = 21;

	/** @generated */
	int END_EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int END_EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int END_EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int END_EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int ERROR = 22;

	/** @generated */
	int ERROR__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ERROR__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ERROR__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ERROR_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int ERROR_EVENT_DEFINITION = 23;

	/** @generated */
	int ERROR_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ERROR_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ERROR_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ERROR_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int ESCALATION = 24;

	/** @generated */
	int ESCALATION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ESCALATION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ESCALATION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ESCALATION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int ESCALATION_EVENT_DEFINITION = 25;

	/** @generated */
	int ESCALATION_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int ESCALATION_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int ESCALATION_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int ESCALATION_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int EVENT = 26;

	/** @generated */
	int EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int EVENT_BASED_GATEWAY = 27;

	/** @generated */
	int EVENT_BASED_GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int EVENT_BASED_GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int EVENT_BASED_GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int EVENT_BASED_GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int EXCLUSIVE_GATEWAY = 28;

	/** @generated */
	int EXCLUSIVE_GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int EXCLUSIVE_GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int EXCLUSIVE_GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int EXCLUSIVE_GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int EXPRESSION = 29;

	/** @generated */
	int EXPRESSION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int EXPRESSION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int EXPRESSION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int EXPRESSION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int FORMAL_EXPRESSION = 30;

	/** @generated */
	int FORMAL_EXPRESSION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int FORMAL_EXPRESSION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int FORMAL_EXPRESSION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int FORMAL_EXPRESSION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int GATEWAY = 31;

	/** @generated */
	int GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int GLOBAL_CHOREOGRAPHY_TASK = 32;

	/** @generated */
	int GLOBAL_CHOREOGRAPHY_TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int GLOBAL_CHOREOGRAPHY_TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int GLOBAL_CHOREOGRAPHY_TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int GLOBAL_CHOREOGRAPHY_TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int GLOBAL_TASK = 33;

	/** @generated */
	int GLOBAL_TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int GLOBAL_TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int GLOBAL_TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int GLOBAL_TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int HUMAN_PERFORMER = 34;

	/** @generated */
	int HUMAN_PERFORMER__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int HUMAN_PERFORMER__ID = BASE_ELEMENT__ID;

	/** @generated */
	int HUMAN_PERFORMER__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int HUMAN_PERFORMER_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int INCLUSIVE_GATEWAY = 35;

	/** @generated */
	int INCLUSIVE_GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int INCLUSIVE_GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int INCLUSIVE_GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int INCLUSIVE_GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int INPUT_SET = 36;

	/** @generated */
	int INPUT_SET__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int INPUT_SET__ID = BASE_ELEMENT__ID;

	/** @generated */
	int INPUT_SET__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int INPUT_SET_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int INTERFACE = 37;

	/** @generated */
	int INTERFACE__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int INTERFACE__ID = BASE_ELEMENT__ID;

	/** @generated */
	int INTERFACE__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int INTERFACE_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int INTERMEDIATE_RECEIVE_EVENT = 38;

	/** @generated */
	int INTERMEDIATE_RECEIVE_EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int INTERMEDIATE_RECEIVE_EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int INTERMEDIATE_RECEIVE_EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int INTERMEDIATE_RECEIVE_EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int INTERMEDIATE_SEND_EVENT = 39;

	/** @generated */
	int INTERMEDIATE_SEND_EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int INTERMEDIATE_SEND_EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int INTERMEDIATE_SEND_EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int INTERMEDIATE_SEND_EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int LINK_EVENT_DEFINITION = 40;

	/** @generated */
	int LINK_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int LINK_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int LINK_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int LINK_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int MANUAL_TASK = 41;

	/** @generated */
	int MANUAL_TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int MANUAL_TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int MANUAL_TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int MANUAL_TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int MESSAGE = 42;

	/** @generated */
	int MESSAGE__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int MESSAGE__ID = BASE_ELEMENT__ID;

	/** @generated */
	int MESSAGE__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int MESSAGE_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int MESSAGE_EVENT_DEFINITION = 43;

	/** @generated */
	int MESSAGE_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int MESSAGE_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int MESSAGE_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int MESSAGE_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int MESSAGE_FLOW = 44;

	/** @generated */
	int MESSAGE_FLOW__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int MESSAGE_FLOW__ID = BASE_ELEMENT__ID;

	/** @generated */
	int MESSAGE_FLOW__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int MESSAGE_FLOW_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS = 45;

	/** @generated */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int MULTI_INSTANCE_LOOP_CHARACTERISTICS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int OPERATION = 46;

	/** @generated */
	int OPERATION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int OPERATION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int OPERATION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int OPERATION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int OUTPUT_SET = 47;

	/** @generated */
	int OUTPUT_SET__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int OUTPUT_SET__ID = BASE_ELEMENT__ID;

	/** @generated */
	int OUTPUT_SET__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int OUTPUT_SET_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PARALLEL_GATEWAY = 48;

	/** @generated */
	int PARALLEL_GATEWAY__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PARALLEL_GATEWAY__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PARALLEL_GATEWAY__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PARALLEL_GATEWAY_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PARAMETER = 49;

	/** @generated */
	int PARAMETER__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PARAMETER__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PARAMETER__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PARAMETER_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PARAMETER_BINDING = 50;

	/** @generated */
	int PARAMETER_BINDING__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PARAMETER_BINDING__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PARAMETER_BINDING__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PARAMETER_BINDING_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PARTICIPANT = 51;

	/** @generated */
	int PARTICIPANT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PARTICIPANT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PARTICIPANT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PARTICIPANT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PEOPLE_ASSIGNMENT = 52;

	/** @generated */
	int PEOPLE_ASSIGNMENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PEOPLE_ASSIGNMENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PEOPLE_ASSIGNMENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PEOPLE_ASSIGNMENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PEOPLE_ASSIGNMENT_EXPRESSION = 53;

	/** @generated */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PEOPLE_ASSIGNMENT_EXPRESSION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PEOPLE_ASSIGNMENT_EXPRESSION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PEOPLE_ASSIGNMENT_LITERAL = 54;

	/** @generated */
	int PEOPLE_ASSIGNMENT_LITERAL__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PEOPLE_ASSIGNMENT_LITERAL__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PEOPLE_ASSIGNMENT_LITERAL__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PEOPLE_ASSIGNMENT_LITERAL_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP = 55;

	/** @generated */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PEOPLE_ASSIGNMENT_PEOPLE_GROUP_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PEOPLE_GROUP = 56;

	/** @generated */
	int PEOPLE_GROUP__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PEOPLE_GROUP__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PEOPLE_GROUP__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PEOPLE_GROUP_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PERFORMER = 57;

	/** @generated */
	int PERFORMER__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PERFORMER__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PERFORMER__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PERFORMER_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int POOL = 58;

	/** @generated */
	int POOL__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int POOL__ID = BASE_ELEMENT__ID;

	/** @generated */
	int POOL__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int POOL_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int POTENTIAL_OWNER = 59;

	/** @generated */
	int POTENTIAL_OWNER__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int POTENTIAL_OWNER__ID = BASE_ELEMENT__ID;

	/** @generated */
	int POTENTIAL_OWNER__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int POTENTIAL_OWNER_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int PROCESS = 60;

	/** @generated */
	int PROCESS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int PROCESS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int PROCESS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int PROCESS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int RENDERING = 61;

	/** @generated */
	int RENDERING__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int RENDERING__ID = BASE_ELEMENT__ID;

	/** @generated */
	int RENDERING__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int RENDERING_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int SEQUENCE_FLOW = 62;

	/** @generated */
	int SEQUENCE_FLOW__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int SEQUENCE_FLOW__ID = BASE_ELEMENT__ID;

	/** @generated */
	int SEQUENCE_FLOW__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int SEQUENCE_FLOW_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int SIGNAL = 63;

	/** @generated */
	int SIGNAL__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int SIGNAL__ID = BASE_ELEMENT__ID;

	/** @generated */
	int SIGNAL__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int SIGNAL_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int SIGNAL_EVENT_DEFINITION = 64;

	/** @generated */
	int SIGNAL_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int SIGNAL_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int SIGNAL_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int SIGNAL_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int STANDARD_LOOP_CHARACTERISTICS = 65;

	/** @generated */
	int STANDARD_LOOP_CHARACTERISTICS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int STANDARD_LOOP_CHARACTERISTICS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int STANDARD_LOOP_CHARACTERISTICS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int STANDARD_LOOP_CHARACTERISTICS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int START_EVENT = 66;

	/** @generated */
	int START_EVENT__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int START_EVENT__ID = BASE_ELEMENT__ID;

	/** @generated */
	int START_EVENT__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int START_EVENT_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int STRUCTURE_DEFINITION = 67;

	/** @generated */
	int STRUCTURE_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int STRUCTURE_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int STRUCTURE_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int STRUCTURE_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int SUB_PROCESS = 68;

	/** @generated */
	int SUB_PROCESS__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int SUB_PROCESS__ID = BASE_ELEMENT__ID;

	/** @generated */
	int SUB_PROCESS__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int SUB_PROCESS_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int TASK = 69;

	/** @generated */
	int TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int TERMINATE_EVENT_DEFINITION = 70;

	/** @generated */
	int TERMINATE_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int TERMINATE_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int TERMINATE_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int TERMINATE_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int TIMER_EVENT_DEFINITION = 71;

	/** @generated */
	int TIMER_EVENT_DEFINITION__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int TIMER_EVENT_DEFINITION__ID = BASE_ELEMENT__ID;

	/** @generated */
	int TIMER_EVENT_DEFINITION__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int TIMER_EVENT_DEFINITION_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	int USER_TASK = 72;

	/** @generated */
	int USER_TASK__ANY = BASE_ELEMENT__ANY;

	/** @generated */
	int USER_TASK__ID = BASE_ELEMENT__ID;

	/** @generated */
	int USER_TASK__ANY_ATTRIBUTE = BASE_ELEMENT__ANY_ATTRIBUTE;

	/** @generated */
	int USER_TASK_FEATURE_COUNT = BASE_ELEMENT_FEATURE_COUNT + 0;

	/** @generated */
	EClass getBaseElement();

	/** @generated */
	EAttribute getBaseElement_Any();

	/** @generated */
	EAttribute getBaseElement_Id();

	/** @generated */
	EAttribute getBaseElement_AnyAttribute();

	/** @generated */
	EClass getDocumentRoot();

	/** @generated */
	EAttribute getDocumentRoot_Mixed();

	/** @generated */
	EReference getDocumentRoot_XMLNSPrefixMap();

	/** @generated */
	EReference getDocumentRoot_XSISchemaLocation();

	/** @generated */
	EReference getDocumentRoot_Definitions();

	/** @generated */
	EClass getActivityDataRequirement();

	/** @generated */
	EClass getActivityDataResult();

	/** @generated */
	EClass getBoundaryEvent();

	/** @generated */
	EClass getCallActivity();

	/** @generated */
	EClass getCancelEventDefinition();

	/** @generated */
	EClass getChoreography();

	/** @generated */
	EClass getChoreographyReference();

	/** @generated */
	EClass getChoreographySubProcess();

	/** @generated */
	EClass getChoreographyTask();

	/** @generated */
	EClass getCollaboration();

	/** @generated */
	EClass getCompensateEventDefinition();

	/** @generated */
	EClass getComplexGateway();

	/** @generated */
	EClass getConditionalEventDefinition();

	/** @generated */
	EClass getDataAssociation();

	/** @generated */
	EClass getDataInput();

	/** @generated */
	EClass getDataObject();

	/** @generated */
	EClass getDataOutput();

	/** @generated */
	EClass getDefinitions();

	/** @generated */
	EClass getDocumentation();

	/** @generated */
	EClass getEndEvent();

	/** @generated */
	EClass getError();

	/** @generated */
	EClass getErrorEventDefinition();

	/** @generated */
	EClass getEscalation();

	/** @generated */
	EClass getEscalationEventDefinition();

	/** @generated */
	EClass getEvent();

	/** @generated */
	EClass getEventBasedGateway();

	/** @generated */
	EClass getExclusiveGateway();

	/** @generated */
	EClass getExpression();

	/** @generated */
	EClass getFormalExpression();

	/** @generated */
	EClass getGateway();

	/** @generated */
	EClass getGlobalChoreographyTask();

	/** @generated */
	EClass getGlobalTask();

	/** @generated */
	EClass getHumanPerformer();

	/** @generated */
	EClass getInclusiveGateway();

	/** @generated */
	EClass getInputSet();

	/** @generated */
	EClass getInterface();

	/** @generated */
	EClass getIntermediateReceiveEvent();

	/** @generated */
	EClass getIntermediateSendEvent();

	/** @generated */
	EClass getLinkEventDefinition();

	/** @generated */
	EClass getManualTask();

	/** @generated */
	EClass getMessage();

	/** @generated */
	EClass getMessageEventDefinition();

	/** @generated */
	EClass getMessageFlow();

	/** @generated */
	EClass getMultiInstanceLoopCharacteristics();

	/** @generated */
	EClass getOperation();

	/** @generated */
	EClass getOutputSet();

	/** @generated */
	EClass getParallelGateway();

	/** @generated */
	EClass getParameter();

	/** @generated */
	EClass getParameterBinding();

	/** @generated */
	EClass getParticipant();

	/** @generated */
	EClass getPeopleAssignment();

	/** @generated */
	EClass getPeopleAssignmentExpression();

	/** @generated */
	EClass getPeopleAssignmentLiteral();

	/** @generated */
	EClass getPeopleAssignmentPeopleGroup();

	/** @generated */
	EClass getPeopleGroup();

	/** @generated */
	EClass getPerformer();

	/** @generated */
	EClass getPool();

	/** @generated */
	EClass getPotentialOwner();

	/** @generated */
	EClass getProcess();

	/** @generated */
	EClass getRendering();

	/** @generated */
	EClass getSequenceFlow();

	/** @generated */
	EClass getSignal();

	/** @generated */
	EClass getSignalEventDefinition();

	/** @generated */
	EClass getStandardLoopCharacteristics();

	/** @generated */
	EClass getStartEvent();

	/** @generated */
	EClass getStructureDefinition();

	/** @generated */
	EClass getSubProcess();

	/** @generated */
	EClass getTask();

	/** @generated */
	EClass getTerminateEventDefinition();

	/** @generated */
	EClass getTimerEventDefinition();

	/** @generated */
	EClass getUserTask();

	/** @generated */
	Bpmn20Factory getBpmn20Factory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass BASE_ELEMENT = eINSTANCE.getBaseElement();

		/** @generated */
		EAttribute BASE_ELEMENT__ANY = eINSTANCE.getBaseElement_Any();

		/** @generated */
		EAttribute BASE_ELEMENT__ID = eINSTANCE.getBaseElement_Id();

		/** @generated */
		EAttribute BASE_ELEMENT__ANY_ATTRIBUTE = eINSTANCE.getBaseElement_AnyAttribute();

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
		EClass ACTIVITY_DATA_REQUIREMENT = eINSTANCE.getActivityDataRequirement();

		/** @generated */
		EClass ACTIVITY_DATA_RESULT = eINSTANCE.getActivityDataResult();

		/** @generated */
		EClass BOUNDARY_EVENT = eINSTANCE.getBoundaryEvent();

		/** @generated */
		EClass CALL_ACTIVITY = eINSTANCE.getCallActivity();

		/** @generated */
		EClass CANCEL_EVENT_DEFINITION = eINSTANCE.getCancelEventDefinition();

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
		EClass COMPENSATE_EVENT_DEFINITION = eINSTANCE.getCompensateEventDefinition();

		/** @generated */
		EClass COMPLEX_GATEWAY = eINSTANCE.getComplexGateway();

		/** @generated */
		EClass CONDITIONAL_EVENT_DEFINITION = eINSTANCE.getConditionalEventDefinition();

		/** @generated */
		EClass DATA_ASSOCIATION = eINSTANCE.getDataAssociation();

		/** @generated */
		EClass DATA_INPUT = eINSTANCE.getDataInput();

		/** @generated */
		EClass DATA_OBJECT = eINSTANCE.getDataObject();

		/** @generated */
		EClass DATA_OUTPUT = eINSTANCE.getDataOutput();

		/** @generated */
		EClass DEFINITIONS = eINSTANCE.getDefinitions();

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
		EClass EXCLUSIVE_GATEWAY = eINSTANCE.getExclusiveGateway();

		/** @generated */
		EClass EXPRESSION = eINSTANCE.getExpression();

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
		EClass INCLUSIVE_GATEWAY = eINSTANCE.getInclusiveGateway();

		/** @generated */
		EClass INPUT_SET = eINSTANCE.getInputSet();

		/** @generated */
		EClass INTERFACE = eINSTANCE.getInterface();

		/** @generated */
		EClass INTERMEDIATE_RECEIVE_EVENT = eINSTANCE.getIntermediateReceiveEvent();

		/** @generated */
		EClass INTERMEDIATE_SEND_EVENT = eINSTANCE.getIntermediateSendEvent();

		/** @generated */
		EClass LINK_EVENT_DEFINITION = eINSTANCE.getLinkEventDefinition();

		/** @generated */
		EClass MANUAL_TASK = eINSTANCE.getManualTask();

		/** @generated */
		EClass MESSAGE = eINSTANCE.getMessage();

		/** @generated */
		EClass MESSAGE_EVENT_DEFINITION = eINSTANCE.getMessageEventDefinition();

		/** @generated */
		EClass MESSAGE_FLOW = eINSTANCE.getMessageFlow();

		/** @generated */
		EClass MULTI_INSTANCE_LOOP_CHARACTERISTICS = eINSTANCE.getMultiInstanceLoopCharacteristics();

		/** @generated */
		EClass OPERATION = eINSTANCE.getOperation();

		/** @generated */
		EClass OUTPUT_SET = eINSTANCE.getOutputSet();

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
		EClass POTENTIAL_OWNER = eINSTANCE.getPotentialOwner();

		/** @generated */
		EClass PROCESS = eINSTANCE.getProcess();

		/** @generated */
		EClass RENDERING = eINSTANCE.getRendering();

		/** @generated */
		EClass SEQUENCE_FLOW = eINSTANCE.getSequenceFlow();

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
		EClass TIMER_EVENT_DEFINITION = eINSTANCE.getTimerEventDefinition();

		/** @generated */
		EClass USER_TASK = eINSTANCE.getUserTask();

	}

} // Bpmn20Package
