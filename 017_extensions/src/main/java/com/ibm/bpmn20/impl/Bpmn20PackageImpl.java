/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions create, each an element with an XML ID
 * and open content (elements and attributes of other namespaces, where the extensions, Dublin Core
 * and base features are kept), and the document root that holds the definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DocumentRoot;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class Bpmn20PackageImpl extends EPackageImpl implements Bpmn20Package {
	/** @generated */
	private EClass activityDataRequirementEClass = null;

	/** @generated */
	private EClass activityDataResultEClass = null;

	/** @generated */
	private EClass baseElementEClass = null;

	/** @generated */
	private EClass boundaryEventEClass = null;

	/** @generated */
	private EClass callActivityEClass = null;

	/** @generated */
	private EClass cancelEventDefinitionEClass = null;

	/** @generated */
	private EClass choreographyEClass = null;

	/** @generated */
	private EClass choreographyReferenceEClass = null;

	/** @generated */
	private EClass choreographySubProcessEClass = null;

	/** @generated */
	private EClass choreographyTaskEClass = null;

	/** @generated */
	private EClass collaborationEClass = null;

	/** @generated */
	private EClass compensateEventDefinitionEClass = null;

	/** @generated */
	private EClass complexGatewayEClass = null;

	/** @generated */
	private EClass conditionalEventDefinitionEClass = null;

	/** @generated */
	private EClass dataAssociationEClass = null;

	/** @generated */
	private EClass dataInputEClass = null;

	/** @generated */
	private EClass dataObjectEClass = null;

	/** @generated */
	private EClass dataOutputEClass = null;

	/** @generated */
	private EClass definitionsEClass = null;

	/** @generated */
	private EClass documentRootEClass = null;

	/** @generated */
	private EClass documentationEClass = null;

	/** @generated */
	private EClass endEventEClass = null;

	/** @generated */
	private EClass errorEClass = null;

	/** @generated */
	private EClass errorEventDefinitionEClass = null;

	/** @generated */
	private EClass escalationEClass = null;

	/** @generated */
	private EClass escalationEventDefinitionEClass = null;

	/** @generated */
	private EClass eventEClass = null;

	/** @generated */
	private EClass eventBasedGatewayEClass = null;

	/** @generated */
	private EClass exclusiveGatewayEClass = null;

	/** @generated */
	private EClass expressionEClass = null;

	/** @generated */
	private EClass formalExpressionEClass = null;

	/** @generated */
	private EClass gatewayEClass = null;

	/** @generated */
	private EClass globalChoreographyTaskEClass = null;

	/** @generated */
	private EClass globalTaskEClass = null;

	/** @generated */
	private EClass humanPerformerEClass = null;

	/** @generated */
	private EClass inclusiveGatewayEClass = null;

	/** @generated */
	private EClass inputSetEClass = null;

	/** @generated */
	private EClass interfaceEClass = null;

	/** @generated */
	private EClass intermediateReceiveEventEClass = null;

	/** @generated */
	private EClass intermediateSendEventEClass = null;

	/** @generated */
	private EClass linkEventDefinitionEClass = null;

	/** @generated */
	private EClass manualTaskEClass = null;

	/** @generated */
	private EClass messageEClass = null;

	/** @generated */
	private EClass messageEventDefinitionEClass = null;

	/** @generated */
	private EClass messageFlowEClass = null;

	/** @generated */
	private EClass multiInstanceLoopCharacteristicsEClass = null;

	/** @generated */
	private EClass operationEClass = null;

	/** @generated */
	private EClass outputSetEClass = null;

	/** @generated */
	private EClass parallelGatewayEClass = null;

	/** @generated */
	private EClass parameterEClass = null;

	/** @generated */
	private EClass parameterBindingEClass = null;

	/** @generated */
	private EClass participantEClass = null;

	/** @generated */
	private EClass peopleAssignmentEClass = null;

	/** @generated */
	private EClass peopleAssignmentExpressionEClass = null;

	/** @generated */
	private EClass peopleAssignmentLiteralEClass = null;

	/** @generated */
	private EClass peopleAssignmentPeopleGroupEClass = null;

	/** @generated */
	private EClass peopleGroupEClass = null;

	/** @generated */
	private EClass performerEClass = null;

	/** @generated */
	private EClass poolEClass = null;

	/** @generated */
	private EClass potentialOwnerEClass = null;

	/** @generated */
	private EClass processEClass = null;

	/** @generated */
	private EClass renderingEClass = null;

	/** @generated */
	private EClass sequenceFlowEClass = null;

	/** @generated */
	private EClass signalEClass = null;

	/** @generated */
	private EClass signalEventDefinitionEClass = null;

	/** @generated */
	private EClass standardLoopCharacteristicsEClass = null;

	/** @generated */
	private EClass startEventEClass = null;

	/** @generated */
	private EClass structureDefinitionEClass = null;

	/** @generated */
	private EClass subProcessEClass = null;

	/** @generated */
	private EClass taskEClass = null;

	/** @generated */
	private EClass terminateEventDefinitionEClass = null;

	/** @generated */
	private EClass timerEventDefinitionEClass = null;

	/** @generated */
	private EClass userTaskEClass = null;

	/** @generated */
	private Bpmn20PackageImpl() {
		super(eNS_URI, Bpmn20Factory.eINSTANCE);
	}

	/** @generated */
	private static boolean isInited = false;

	/**
	 * Creates, registers and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static Bpmn20Package init() {
		if (isInited) return (Bpmn20Package)EPackage.Registry.INSTANCE.getEPackage(Bpmn20Package.eNS_URI);

		Bpmn20PackageImpl theBpmn20Package = (Bpmn20PackageImpl)(EPackage.Registry.INSTANCE.getEPackage(eNS_URI) instanceof Bpmn20PackageImpl ? EPackage.Registry.INSTANCE.getEPackage(eNS_URI) : new Bpmn20PackageImpl());

		isInited = true;

		XMLTypePackage.eINSTANCE.eClass();

		theBpmn20Package.createPackageContents();
		theBpmn20Package.initializePackageContents();
		theBpmn20Package.freeze();

		return theBpmn20Package;
	}

	/** @generated */
	public EClass getBaseElement() {
		return baseElementEClass;
	}

	/** @generated */
	public EAttribute getBaseElement_Any() {
		return (EAttribute)baseElementEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getBaseElement_Id() {
		return (EAttribute)baseElementEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EAttribute getBaseElement_AnyAttribute() {
		return (EAttribute)baseElementEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/** @generated */
	public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EReference getDocumentRoot_Definitions() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
	}

	/** @generated */
	public EClass getActivityDataRequirement() {
		return activityDataRequirementEClass;
	}

	/** @generated */
	public EClass getActivityDataResult() {
		return activityDataResultEClass;
	}

	/** @generated */
	public EClass getBoundaryEvent() {
		return boundaryEventEClass;
	}

	/** @generated */
	public EClass getCallActivity() {
		return callActivityEClass;
	}

	/** @generated */
	public EClass getCancelEventDefinition() {
		return cancelEventDefinitionEClass;
	}

	/** @generated */
	public EClass getChoreography() {
		return choreographyEClass;
	}

	/** @generated */
	public EClass getChoreographyReference() {
		return choreographyReferenceEClass;
	}

	/** @generated */
	public EClass getChoreographySubProcess() {
		return choreographySubProcessEClass;
	}

	/** @generated */
	public EClass getChoreographyTask() {
		return choreographyTaskEClass;
	}

	/** @generated */
	public EClass getCollaboration() {
		return collaborationEClass;
	}

	/** @generated */
	public EClass getCompensateEventDefinition() {
		return compensateEventDefinitionEClass;
	}

	/** @generated */
	public EClass getComplexGateway() {
		return complexGatewayEClass;
	}

	/** @generated */
	public EClass getConditionalEventDefinition() {
		return conditionalEventDefinitionEClass;
	}

	/** @generated */
	public EClass getDataAssociation() {
		return dataAssociationEClass;
	}

	/** @generated */
	public EClass getDataInput() {
		return dataInputEClass;
	}

	/** @generated */
	public EClass getDataObject() {
		return dataObjectEClass;
	}

	/** @generated */
	public EClass getDataOutput() {
		return dataOutputEClass;
	}

	/** @generated */
	public EClass getDefinitions() {
		return definitionsEClass;
	}

	/** @generated */
	public EClass getDocumentation() {
		return documentationEClass;
	}

	/** @generated */
	public EClass getEndEvent() {
		return endEventEClass;
	}

	/** @generated */
	public EClass getError() {
		return errorEClass;
	}

	/** @generated */
	public EClass getErrorEventDefinition() {
		return errorEventDefinitionEClass;
	}

	/** @generated */
	public EClass getEscalation() {
		return escalationEClass;
	}

	/** @generated */
	public EClass getEscalationEventDefinition() {
		return escalationEventDefinitionEClass;
	}

	/** @generated */
	public EClass getEvent() {
		return eventEClass;
	}

	/** @generated */
	public EClass getEventBasedGateway() {
		return eventBasedGatewayEClass;
	}

	/** @generated */
	public EClass getExclusiveGateway() {
		return exclusiveGatewayEClass;
	}

	/** @generated */
	public EClass getExpression() {
		return expressionEClass;
	}

	/** @generated */
	public EClass getFormalExpression() {
		return formalExpressionEClass;
	}

	/** @generated */
	public EClass getGateway() {
		return gatewayEClass;
	}

	/** @generated */
	public EClass getGlobalChoreographyTask() {
		return globalChoreographyTaskEClass;
	}

	/** @generated */
	public EClass getGlobalTask() {
		return globalTaskEClass;
	}

	/** @generated */
	public EClass getHumanPerformer() {
		return humanPerformerEClass;
	}

	/** @generated */
	public EClass getInclusiveGateway() {
		return inclusiveGatewayEClass;
	}

	/** @generated */
	public EClass getInputSet() {
		return inputSetEClass;
	}

	/** @generated */
	public EClass getInterface() {
		return interfaceEClass;
	}

	/** @generated */
	public EClass getIntermediateReceiveEvent() {
		return intermediateReceiveEventEClass;
	}

	/** @generated */
	public EClass getIntermediateSendEvent() {
		return intermediateSendEventEClass;
	}

	/** @generated */
	public EClass getLinkEventDefinition() {
		return linkEventDefinitionEClass;
	}

	/** @generated */
	public EClass getManualTask() {
		return manualTaskEClass;
	}

	/** @generated */
	public EClass getMessage() {
		return messageEClass;
	}

	/** @generated */
	public EClass getMessageEventDefinition() {
		return messageEventDefinitionEClass;
	}

	/** @generated */
	public EClass getMessageFlow() {
		return messageFlowEClass;
	}

	/** @generated */
	public EClass getMultiInstanceLoopCharacteristics() {
		return multiInstanceLoopCharacteristicsEClass;
	}

	/** @generated */
	public EClass getOperation() {
		return operationEClass;
	}

	/** @generated */
	public EClass getOutputSet() {
		return outputSetEClass;
	}

	/** @generated */
	public EClass getParallelGateway() {
		return parallelGatewayEClass;
	}

	/** @generated */
	public EClass getParameter() {
		return parameterEClass;
	}

	/** @generated */
	public EClass getParameterBinding() {
		return parameterBindingEClass;
	}

	/** @generated */
	public EClass getParticipant() {
		return participantEClass;
	}

	/** @generated */
	public EClass getPeopleAssignment() {
		return peopleAssignmentEClass;
	}

	/** @generated */
	public EClass getPeopleAssignmentExpression() {
		return peopleAssignmentExpressionEClass;
	}

	/** @generated */
	public EClass getPeopleAssignmentLiteral() {
		return peopleAssignmentLiteralEClass;
	}

	/** @generated */
	public EClass getPeopleAssignmentPeopleGroup() {
		return peopleAssignmentPeopleGroupEClass;
	}

	/** @generated */
	public EClass getPeopleGroup() {
		return peopleGroupEClass;
	}

	/** @generated */
	public EClass getPerformer() {
		return performerEClass;
	}

	/** @generated */
	public EClass getPool() {
		return poolEClass;
	}

	/** @generated */
	public EClass getPotentialOwner() {
		return potentialOwnerEClass;
	}

	/** @generated */
	public EClass getProcess() {
		return processEClass;
	}

	/** @generated */
	public EClass getRendering() {
		return renderingEClass;
	}

	/** @generated */
	public EClass getSequenceFlow() {
		return sequenceFlowEClass;
	}

	/** @generated */
	public EClass getSignal() {
		return signalEClass;
	}

	/** @generated */
	public EClass getSignalEventDefinition() {
		return signalEventDefinitionEClass;
	}

	/** @generated */
	public EClass getStandardLoopCharacteristics() {
		return standardLoopCharacteristicsEClass;
	}

	/** @generated */
	public EClass getStartEvent() {
		return startEventEClass;
	}

	/** @generated */
	public EClass getStructureDefinition() {
		return structureDefinitionEClass;
	}

	/** @generated */
	public EClass getSubProcess() {
		return subProcessEClass;
	}

	/** @generated */
	public EClass getTask() {
		return taskEClass;
	}

	/** @generated */
	public EClass getTerminateEventDefinition() {
		return terminateEventDefinitionEClass;
	}

	/** @generated */
	public EClass getTimerEventDefinition() {
		return timerEventDefinitionEClass;
	}

	/** @generated */
	public EClass getUserTask() {
		return userTaskEClass;
	}

	/** @generated */
	public Bpmn20Factory getBpmn20Factory() {
		return (Bpmn20Factory)getEFactoryInstance();
	}

	/** @generated */
	private boolean isCreated = false;

	/** @generated */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		baseElementEClass = createEClass(BASE_ELEMENT);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ANY);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ID);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ANY_ATTRIBUTE);

		documentRootEClass = createEClass(DOCUMENT_ROOT);
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__DEFINITIONS);

		activityDataRequirementEClass = createEClass(ACTIVITY_DATA_REQUIREMENT);
		activityDataResultEClass = createEClass(ACTIVITY_DATA_RESULT);
		boundaryEventEClass = createEClass(BOUNDARY_EVENT);
		callActivityEClass = createEClass(CALL_ACTIVITY);
		cancelEventDefinitionEClass = createEClass(CANCEL_EVENT_DEFINITION);
		choreographyEClass = createEClass(CHOREOGRAPHY);
		choreographyReferenceEClass = createEClass(CHOREOGRAPHY_REFERENCE);
		choreographySubProcessEClass = createEClass(CHOREOGRAPHY_SUB_PROCESS);
		choreographyTaskEClass = createEClass(CHOREOGRAPHY_TASK);
		collaborationEClass = createEClass(COLLABORATION);
		compensateEventDefinitionEClass = createEClass(COMPENSATE_EVENT_DEFINITION);
		complexGatewayEClass = createEClass(COMPLEX_GATEWAY);
		conditionalEventDefinitionEClass = createEClass(CONDITIONAL_EVENT_DEFINITION);
		dataAssociationEClass = createEClass(DATA_ASSOCIATION);
		dataInputEClass = createEClass(DATA_INPUT);
		dataObjectEClass = createEClass(DATA_OBJECT);
		dataOutputEClass = createEClass(DATA_OUTPUT);
		definitionsEClass = createEClass(DEFINITIONS);
		documentationEClass = createEClass(DOCUMENTATION);
		endEventEClass = createEClass(END_EVENT);
		errorEClass = createEClass(ERROR);
		errorEventDefinitionEClass = createEClass(ERROR_EVENT_DEFINITION);
		escalationEClass = createEClass(ESCALATION);
		escalationEventDefinitionEClass = createEClass(ESCALATION_EVENT_DEFINITION);
		eventEClass = createEClass(EVENT);
		eventBasedGatewayEClass = createEClass(EVENT_BASED_GATEWAY);
		exclusiveGatewayEClass = createEClass(EXCLUSIVE_GATEWAY);
		expressionEClass = createEClass(EXPRESSION);
		formalExpressionEClass = createEClass(FORMAL_EXPRESSION);
		gatewayEClass = createEClass(GATEWAY);
		globalChoreographyTaskEClass = createEClass(GLOBAL_CHOREOGRAPHY_TASK);
		globalTaskEClass = createEClass(GLOBAL_TASK);
		humanPerformerEClass = createEClass(HUMAN_PERFORMER);
		inclusiveGatewayEClass = createEClass(INCLUSIVE_GATEWAY);
		inputSetEClass = createEClass(INPUT_SET);
		interfaceEClass = createEClass(INTERFACE);
		intermediateReceiveEventEClass = createEClass(INTERMEDIATE_RECEIVE_EVENT);
		intermediateSendEventEClass = createEClass(INTERMEDIATE_SEND_EVENT);
		linkEventDefinitionEClass = createEClass(LINK_EVENT_DEFINITION);
		manualTaskEClass = createEClass(MANUAL_TASK);
		messageEClass = createEClass(MESSAGE);
		messageEventDefinitionEClass = createEClass(MESSAGE_EVENT_DEFINITION);
		messageFlowEClass = createEClass(MESSAGE_FLOW);
		multiInstanceLoopCharacteristicsEClass = createEClass(MULTI_INSTANCE_LOOP_CHARACTERISTICS);
		operationEClass = createEClass(OPERATION);
		outputSetEClass = createEClass(OUTPUT_SET);
		parallelGatewayEClass = createEClass(PARALLEL_GATEWAY);
		parameterEClass = createEClass(PARAMETER);
		parameterBindingEClass = createEClass(PARAMETER_BINDING);
		participantEClass = createEClass(PARTICIPANT);
		peopleAssignmentEClass = createEClass(PEOPLE_ASSIGNMENT);
		peopleAssignmentExpressionEClass = createEClass(PEOPLE_ASSIGNMENT_EXPRESSION);
		peopleAssignmentLiteralEClass = createEClass(PEOPLE_ASSIGNMENT_LITERAL);
		peopleAssignmentPeopleGroupEClass = createEClass(PEOPLE_ASSIGNMENT_PEOPLE_GROUP);
		peopleGroupEClass = createEClass(PEOPLE_GROUP);
		performerEClass = createEClass(PERFORMER);
		poolEClass = createEClass(POOL);
		potentialOwnerEClass = createEClass(POTENTIAL_OWNER);
		processEClass = createEClass(PROCESS);
		renderingEClass = createEClass(RENDERING);
		sequenceFlowEClass = createEClass(SEQUENCE_FLOW);
		signalEClass = createEClass(SIGNAL);
		signalEventDefinitionEClass = createEClass(SIGNAL_EVENT_DEFINITION);
		standardLoopCharacteristicsEClass = createEClass(STANDARD_LOOP_CHARACTERISTICS);
		startEventEClass = createEClass(START_EVENT);
		structureDefinitionEClass = createEClass(STRUCTURE_DEFINITION);
		subProcessEClass = createEClass(SUB_PROCESS);
		taskEClass = createEClass(TASK);
		terminateEventDefinitionEClass = createEClass(TERMINATE_EVENT_DEFINITION);
		timerEventDefinitionEClass = createEClass(TIMER_EVENT_DEFINITION);
		userTaskEClass = createEClass(USER_TASK);
	}

	/** @generated */
	private boolean isInitialized = false;

	/** @generated */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		activityDataRequirementEClass.getESuperTypes().add(this.getBaseElement());
		activityDataResultEClass.getESuperTypes().add(this.getBaseElement());
		boundaryEventEClass.getESuperTypes().add(this.getBaseElement());
		callActivityEClass.getESuperTypes().add(this.getBaseElement());
		cancelEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		choreographyEClass.getESuperTypes().add(this.getBaseElement());
		choreographyReferenceEClass.getESuperTypes().add(this.getBaseElement());
		choreographySubProcessEClass.getESuperTypes().add(this.getBaseElement());
		choreographyTaskEClass.getESuperTypes().add(this.getBaseElement());
		collaborationEClass.getESuperTypes().add(this.getBaseElement());
		compensateEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		complexGatewayEClass.getESuperTypes().add(this.getBaseElement());
		conditionalEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		dataAssociationEClass.getESuperTypes().add(this.getBaseElement());
		dataInputEClass.getESuperTypes().add(this.getBaseElement());
		dataObjectEClass.getESuperTypes().add(this.getBaseElement());
		dataOutputEClass.getESuperTypes().add(this.getBaseElement());
		definitionsEClass.getESuperTypes().add(this.getBaseElement());
		documentationEClass.getESuperTypes().add(this.getBaseElement());
		endEventEClass.getESuperTypes().add(this.getBaseElement());
		errorEClass.getESuperTypes().add(this.getBaseElement());
		errorEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		escalationEClass.getESuperTypes().add(this.getBaseElement());
		escalationEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		eventEClass.getESuperTypes().add(this.getBaseElement());
		eventBasedGatewayEClass.getESuperTypes().add(this.getBaseElement());
		exclusiveGatewayEClass.getESuperTypes().add(this.getBaseElement());
		expressionEClass.getESuperTypes().add(this.getBaseElement());
		formalExpressionEClass.getESuperTypes().add(this.getBaseElement());
		gatewayEClass.getESuperTypes().add(this.getBaseElement());
		globalChoreographyTaskEClass.getESuperTypes().add(this.getBaseElement());
		globalTaskEClass.getESuperTypes().add(this.getBaseElement());
		humanPerformerEClass.getESuperTypes().add(this.getBaseElement());
		inclusiveGatewayEClass.getESuperTypes().add(this.getBaseElement());
		inputSetEClass.getESuperTypes().add(this.getBaseElement());
		interfaceEClass.getESuperTypes().add(this.getBaseElement());
		intermediateReceiveEventEClass.getESuperTypes().add(this.getBaseElement());
		intermediateSendEventEClass.getESuperTypes().add(this.getBaseElement());
		linkEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		manualTaskEClass.getESuperTypes().add(this.getBaseElement());
		messageEClass.getESuperTypes().add(this.getBaseElement());
		messageEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		messageFlowEClass.getESuperTypes().add(this.getBaseElement());
		multiInstanceLoopCharacteristicsEClass.getESuperTypes().add(this.getBaseElement());
		operationEClass.getESuperTypes().add(this.getBaseElement());
		outputSetEClass.getESuperTypes().add(this.getBaseElement());
		parallelGatewayEClass.getESuperTypes().add(this.getBaseElement());
		parameterEClass.getESuperTypes().add(this.getBaseElement());
		parameterBindingEClass.getESuperTypes().add(this.getBaseElement());
		participantEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentExpressionEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentLiteralEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentPeopleGroupEClass.getESuperTypes().add(this.getBaseElement());
		peopleGroupEClass.getESuperTypes().add(this.getBaseElement());
		performerEClass.getESuperTypes().add(this.getBaseElement());
		poolEClass.getESuperTypes().add(this.getBaseElement());
		potentialOwnerEClass.getESuperTypes().add(this.getBaseElement());
		processEClass.getESuperTypes().add(this.getBaseElement());
		renderingEClass.getESuperTypes().add(this.getBaseElement());
		sequenceFlowEClass.getESuperTypes().add(this.getBaseElement());
		signalEClass.getESuperTypes().add(this.getBaseElement());
		signalEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		standardLoopCharacteristicsEClass.getESuperTypes().add(this.getBaseElement());
		startEventEClass.getESuperTypes().add(this.getBaseElement());
		structureDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		subProcessEClass.getESuperTypes().add(this.getBaseElement());
		taskEClass.getESuperTypes().add(this.getBaseElement());
		terminateEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		timerEventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		userTaskEClass.getESuperTypes().add(this.getBaseElement());

		initEClass(baseElementEClass, BaseElement.class, "BaseElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBaseElement_Any(), ecorePackage.getEFeatureMapEntry(), "any", null, 0, -1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseElement_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseElement_AnyAttribute(), ecorePackage.getEFeatureMapEntry(), "anyAttribute", null, 0, -1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Definitions(), this.getDefinitions(), null, "definitions", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(activityDataRequirementEClass, com.ibm.bpmn20.ActivityDataRequirement.class, "ActivityDataRequirement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(activityDataResultEClass, com.ibm.bpmn20.ActivityDataResult.class, "ActivityDataResult", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(boundaryEventEClass, com.ibm.bpmn20.BoundaryEvent.class, "BoundaryEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(callActivityEClass, com.ibm.bpmn20.CallActivity.class, "CallActivity", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(cancelEventDefinitionEClass, com.ibm.bpmn20.CancelEventDefinition.class, "CancelEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(choreographyEClass, com.ibm.bpmn20.Choreography.class, "Choreography", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(choreographyReferenceEClass, com.ibm.bpmn20.ChoreographyReference.class, "ChoreographyReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(choreographySubProcessEClass, com.ibm.bpmn20.ChoreographySubProcess.class, "ChoreographySubProcess", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(choreographyTaskEClass, com.ibm.bpmn20.ChoreographyTask.class, "ChoreographyTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(collaborationEClass, com.ibm.bpmn20.Collaboration.class, "Collaboration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(compensateEventDefinitionEClass, com.ibm.bpmn20.CompensateEventDefinition.class, "CompensateEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(complexGatewayEClass, com.ibm.bpmn20.ComplexGateway.class, "ComplexGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(conditionalEventDefinitionEClass, com.ibm.bpmn20.ConditionalEventDefinition.class, "ConditionalEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataAssociationEClass, com.ibm.bpmn20.DataAssociation.class, "DataAssociation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataInputEClass, com.ibm.bpmn20.DataInput.class, "DataInput", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataObjectEClass, com.ibm.bpmn20.DataObject.class, "DataObject", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(dataOutputEClass, com.ibm.bpmn20.DataOutput.class, "DataOutput", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(definitionsEClass, com.ibm.bpmn20.Definitions.class, "Definitions", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(documentationEClass, com.ibm.bpmn20.Documentation.class, "Documentation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(endEventEClass, com.ibm.bpmn20.EndEvent.class, "EndEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(errorEClass, com.ibm.bpmn20.Error.class, "Error", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(errorEventDefinitionEClass, com.ibm.bpmn20.ErrorEventDefinition.class, "ErrorEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(escalationEClass, com.ibm.bpmn20.Escalation.class, "Escalation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(escalationEventDefinitionEClass, com.ibm.bpmn20.EscalationEventDefinition.class, "EscalationEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(eventEClass, com.ibm.bpmn20.Event.class, "Event", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(eventBasedGatewayEClass, com.ibm.bpmn20.EventBasedGateway.class, "EventBasedGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(exclusiveGatewayEClass, com.ibm.bpmn20.ExclusiveGateway.class, "ExclusiveGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(expressionEClass, com.ibm.bpmn20.Expression.class, "Expression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(formalExpressionEClass, com.ibm.bpmn20.FormalExpression.class, "FormalExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(gatewayEClass, com.ibm.bpmn20.Gateway.class, "Gateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(globalChoreographyTaskEClass, com.ibm.bpmn20.GlobalChoreographyTask.class, "GlobalChoreographyTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(globalTaskEClass, com.ibm.bpmn20.GlobalTask.class, "GlobalTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(humanPerformerEClass, com.ibm.bpmn20.HumanPerformer.class, "HumanPerformer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(inclusiveGatewayEClass, com.ibm.bpmn20.InclusiveGateway.class, "InclusiveGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(inputSetEClass, com.ibm.bpmn20.InputSet.class, "InputSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(interfaceEClass, com.ibm.bpmn20.Interface.class, "Interface", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(intermediateReceiveEventEClass, com.ibm.bpmn20.IntermediateReceiveEvent.class, "IntermediateReceiveEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(intermediateSendEventEClass, com.ibm.bpmn20.IntermediateSendEvent.class, "IntermediateSendEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(linkEventDefinitionEClass, com.ibm.bpmn20.LinkEventDefinition.class, "LinkEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(manualTaskEClass, com.ibm.bpmn20.ManualTask.class, "ManualTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(messageEClass, com.ibm.bpmn20.Message.class, "Message", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(messageEventDefinitionEClass, com.ibm.bpmn20.MessageEventDefinition.class, "MessageEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(messageFlowEClass, com.ibm.bpmn20.MessageFlow.class, "MessageFlow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(multiInstanceLoopCharacteristicsEClass, com.ibm.bpmn20.MultiInstanceLoopCharacteristics.class, "MultiInstanceLoopCharacteristics", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(operationEClass, com.ibm.bpmn20.Operation.class, "Operation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(outputSetEClass, com.ibm.bpmn20.OutputSet.class, "OutputSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(parallelGatewayEClass, com.ibm.bpmn20.ParallelGateway.class, "ParallelGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(parameterEClass, com.ibm.bpmn20.Parameter.class, "Parameter", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(parameterBindingEClass, com.ibm.bpmn20.ParameterBinding.class, "ParameterBinding", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(participantEClass, com.ibm.bpmn20.Participant.class, "Participant", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(peopleAssignmentEClass, com.ibm.bpmn20.PeopleAssignment.class, "PeopleAssignment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(peopleAssignmentExpressionEClass, com.ibm.bpmn20.PeopleAssignmentExpression.class, "PeopleAssignmentExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(peopleAssignmentLiteralEClass, com.ibm.bpmn20.PeopleAssignmentLiteral.class, "PeopleAssignmentLiteral", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(peopleAssignmentPeopleGroupEClass, com.ibm.bpmn20.PeopleAssignmentPeopleGroup.class, "PeopleAssignmentPeopleGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(peopleGroupEClass, com.ibm.bpmn20.PeopleGroup.class, "PeopleGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(performerEClass, com.ibm.bpmn20.Performer.class, "Performer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(poolEClass, com.ibm.bpmn20.Pool.class, "Pool", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(potentialOwnerEClass, com.ibm.bpmn20.PotentialOwner.class, "PotentialOwner", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(processEClass, com.ibm.bpmn20.Process.class, "Process", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(renderingEClass, com.ibm.bpmn20.Rendering.class, "Rendering", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(sequenceFlowEClass, com.ibm.bpmn20.SequenceFlow.class, "SequenceFlow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(signalEClass, com.ibm.bpmn20.Signal.class, "Signal", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(signalEventDefinitionEClass, com.ibm.bpmn20.SignalEventDefinition.class, "SignalEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(standardLoopCharacteristicsEClass, com.ibm.bpmn20.StandardLoopCharacteristics.class, "StandardLoopCharacteristics", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(startEventEClass, com.ibm.bpmn20.StartEvent.class, "StartEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(structureDefinitionEClass, com.ibm.bpmn20.StructureDefinition.class, "StructureDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(subProcessEClass, com.ibm.bpmn20.SubProcess.class, "SubProcess", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(taskEClass, com.ibm.bpmn20.Task.class, "Task", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(terminateEventDefinitionEClass, com.ibm.bpmn20.TerminateEventDefinition.class, "TerminateEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(timerEventDefinitionEClass, com.ibm.bpmn20.TimerEventDefinition.class, "TimerEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(userTaskEClass, com.ibm.bpmn20.UserTask.class, "UserTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);

		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * @generated
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		addAnnotation
		  (baseElementEClass,
		   source,
		   new String[] {
			 "name", "tBaseElement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getBaseElement_Any(),
		   source,
		   new String[] {
			 "kind", "elementWildcard",
			 "wildcards", "##other",
			 "name", ":0",
			 "processing", "lax"
		   });
		addAnnotation
		  (getBaseElement_Id(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "id",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getBaseElement_AnyAttribute(),
		   source,
		   new String[] {
			 "kind", "attributeWildcard",
			 "wildcards", "##other",
			 "name", ":2",
			 "processing", "lax"
		   });
		addAnnotation
		  (documentRootEClass,
		   source,
		   new String[] {
			 "name", "",
			 "kind", "mixed"
		   });
		addAnnotation
		  (getDocumentRoot_Mixed(),
		   source,
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "xmlns:prefix"
		   });
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "xsi:schemaLocation"
		   });
		addAnnotation
		  (getDocumentRoot_Definitions(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "definitions",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (activityDataRequirementEClass,
		   source,
		   new String[] {
			 "name", "tActivityDataRequirement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (activityDataResultEClass,
		   source,
		   new String[] {
			 "name", "tActivityDataResult",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (boundaryEventEClass,
		   source,
		   new String[] {
			 "name", "tBoundaryEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (callActivityEClass,
		   source,
		   new String[] {
			 "name", "tCallActivity",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (cancelEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tCancelEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (choreographyEClass,
		   source,
		   new String[] {
			 "name", "tChoreography",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (choreographyReferenceEClass,
		   source,
		   new String[] {
			 "name", "tChoreographyReference",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (choreographySubProcessEClass,
		   source,
		   new String[] {
			 "name", "tChoreographySubProcess",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (choreographyTaskEClass,
		   source,
		   new String[] {
			 "name", "tChoreographyTask",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (collaborationEClass,
		   source,
		   new String[] {
			 "name", "tCollaboration",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (compensateEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tCompensateEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (complexGatewayEClass,
		   source,
		   new String[] {
			 "name", "tComplexGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (conditionalEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tConditionalEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (dataAssociationEClass,
		   source,
		   new String[] {
			 "name", "tDataAssociation",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (dataInputEClass,
		   source,
		   new String[] {
			 "name", "tDataInput",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (dataObjectEClass,
		   source,
		   new String[] {
			 "name", "tDataObject",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (dataOutputEClass,
		   source,
		   new String[] {
			 "name", "tDataOutput",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (definitionsEClass,
		   source,
		   new String[] {
			 "name", "tDefinitions",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (documentationEClass,
		   source,
		   new String[] {
			 "name", "tDocumentation",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (endEventEClass,
		   source,
		   new String[] {
			 "name", "tEndEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (errorEClass,
		   source,
		   new String[] {
			 "name", "tError",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (errorEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tErrorEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (escalationEClass,
		   source,
		   new String[] {
			 "name", "tEscalation",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (escalationEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tEscalationEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (eventEClass,
		   source,
		   new String[] {
			 "name", "tEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (eventBasedGatewayEClass,
		   source,
		   new String[] {
			 "name", "tEventBasedGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (exclusiveGatewayEClass,
		   source,
		   new String[] {
			 "name", "tExclusiveGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (expressionEClass,
		   source,
		   new String[] {
			 "name", "tExpression",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (formalExpressionEClass,
		   source,
		   new String[] {
			 "name", "tFormalExpression",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (gatewayEClass,
		   source,
		   new String[] {
			 "name", "tGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (globalChoreographyTaskEClass,
		   source,
		   new String[] {
			 "name", "tGlobalChoreographyTask",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (globalTaskEClass,
		   source,
		   new String[] {
			 "name", "tGlobalTask",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (humanPerformerEClass,
		   source,
		   new String[] {
			 "name", "tHumanPerformer",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (inclusiveGatewayEClass,
		   source,
		   new String[] {
			 "name", "tInclusiveGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (inputSetEClass,
		   source,
		   new String[] {
			 "name", "tInputSet",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (interfaceEClass,
		   source,
		   new String[] {
			 "name", "tInterface",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (intermediateReceiveEventEClass,
		   source,
		   new String[] {
			 "name", "tIntermediateReceiveEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (intermediateSendEventEClass,
		   source,
		   new String[] {
			 "name", "tIntermediateSendEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (linkEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tLinkEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (manualTaskEClass,
		   source,
		   new String[] {
			 "name", "tManualTask",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (messageEClass,
		   source,
		   new String[] {
			 "name", "tMessage",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (messageEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tMessageEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (messageFlowEClass,
		   source,
		   new String[] {
			 "name", "tMessageFlow",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (multiInstanceLoopCharacteristicsEClass,
		   source,
		   new String[] {
			 "name", "tMultiInstanceLoopCharacteristics",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (operationEClass,
		   source,
		   new String[] {
			 "name", "tOperation",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (outputSetEClass,
		   source,
		   new String[] {
			 "name", "tOutputSet",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (parallelGatewayEClass,
		   source,
		   new String[] {
			 "name", "tParallelGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (parameterEClass,
		   source,
		   new String[] {
			 "name", "tParameter",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (parameterBindingEClass,
		   source,
		   new String[] {
			 "name", "tParameterBinding",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (participantEClass,
		   source,
		   new String[] {
			 "name", "tParticipant",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (peopleAssignmentEClass,
		   source,
		   new String[] {
			 "name", "tPeopleAssignment",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (peopleAssignmentExpressionEClass,
		   source,
		   new String[] {
			 "name", "tPeopleAssignmentExpression",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (peopleAssignmentLiteralEClass,
		   source,
		   new String[] {
			 "name", "tPeopleAssignmentLiteral",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (peopleAssignmentPeopleGroupEClass,
		   source,
		   new String[] {
			 "name", "tPeopleAssignmentPeopleGroup",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (peopleGroupEClass,
		   source,
		   new String[] {
			 "name", "tPeopleGroup",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (performerEClass,
		   source,
		   new String[] {
			 "name", "tPerformer",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (poolEClass,
		   source,
		   new String[] {
			 "name", "tPool",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (potentialOwnerEClass,
		   source,
		   new String[] {
			 "name", "tPotentialOwner",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (processEClass,
		   source,
		   new String[] {
			 "name", "tProcess",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (renderingEClass,
		   source,
		   new String[] {
			 "name", "tRendering",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (sequenceFlowEClass,
		   source,
		   new String[] {
			 "name", "tSequenceFlow",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (signalEClass,
		   source,
		   new String[] {
			 "name", "tSignal",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (signalEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tSignalEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (standardLoopCharacteristicsEClass,
		   source,
		   new String[] {
			 "name", "tStandardLoopCharacteristics",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (startEventEClass,
		   source,
		   new String[] {
			 "name", "tStartEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (structureDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tStructureDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (subProcessEClass,
		   source,
		   new String[] {
			 "name", "tSubProcess",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (taskEClass,
		   source,
		   new String[] {
			 "name", "tTask",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (terminateEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tTerminateEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (timerEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tTimerEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (userTaskEClass,
		   source,
		   new String[] {
			 "name", "tUserTask",
			 "kind", "elementOnly"
		   });
	}

} // Bpmn20PackageImpl
