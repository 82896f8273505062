/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions create, each an element with an XML ID
 * and open content (elements and attributes of other namespaces, where the extensions, Dublin Core
 * and base features are kept), and the document root that holds the definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class Bpmn20FactoryImpl extends EFactoryImpl implements Bpmn20Factory {
	/**
	 * Creates the default factory implementation: the one registered for the namespace, when a
	 * factory is registered there, else a new one.
	 * @generated
	 */
	public static Bpmn20Factory init() {
		try {
			Bpmn20Factory theBpmn20Factory = (Bpmn20Factory)EPackage.Registry.INSTANCE.getEFactory(Bpmn20Package.eNS_URI);
			if (theBpmn20Factory != null) {
				return theBpmn20Factory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new Bpmn20FactoryImpl();
	}

	/** @generated */
	public Bpmn20FactoryImpl() {
		super();
	}

	/** @generated */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case Bpmn20Package.ACTIVITY_DATA_REQUIREMENT: return createActivityDataRequirement();
			case Bpmn20Package.ACTIVITY_DATA_RESULT: return createActivityDataResult();
			case Bpmn20Package.BOUNDARY_EVENT: return createBoundaryEvent();
			case Bpmn20Package.CALL_ACTIVITY: return createCallActivity();
			case Bpmn20Package.CANCEL_EVENT_DEFINITION: return createCancelEventDefinition();
			case Bpmn20Package.CHOREOGRAPHY: return createChoreography();
			case Bpmn20Package.CHOREOGRAPHY_REFERENCE: return createChoreographyReference();
			case Bpmn20Package.CHOREOGRAPHY_SUB_PROCESS: return createChoreographySubProcess();
			case Bpmn20Package.CHOREOGRAPHY_TASK: return createChoreographyTask();
			case Bpmn20Package.COLLABORATION: return createCollaboration();
			case Bpmn20Package.COMPENSATE_EVENT_DEFINITION: return createCompensateEventDefinition();
			case Bpmn20Package.COMPLEX_GATEWAY: return createComplexGateway();
			case Bpmn20Package.CONDITIONAL_EVENT_DEFINITION: return createConditionalEventDefinition();
			case Bpmn20Package.DATA_ASSOCIATION: return createDataAssociation();
			case Bpmn20Package.DATA_INPUT: return createDataInput();
			case Bpmn20Package.DATA_OBJECT: return createDataObject();
			case Bpmn20Package.DATA_OUTPUT: return createDataOutput();
			case Bpmn20Package.DEFINITIONS: return createDefinitions();
			case Bpmn20Package.DOCUMENT_ROOT: return createDocumentRoot();
			case Bpmn20Package.DOCUMENTATION: return createDocumentation();
			case Bpmn20Package.END_EVENT: return createEndEvent();
			case Bpmn20Package.ERROR: return createError();
			case Bpmn20Package.ERROR_EVENT_DEFINITION: return createErrorEventDefinition();
			case Bpmn20Package.ESCALATION: return createEscalation();
			case Bpmn20Package.ESCALATION_EVENT_DEFINITION: return createEscalationEventDefinition();
			case Bpmn20Package.EVENT: return createEvent();
			case Bpmn20Package.EVENT_BASED_GATEWAY: return createEventBasedGateway();
			case Bpmn20Package.EXCLUSIVE_GATEWAY: return createExclusiveGateway();
			case Bpmn20Package.EXPRESSION: return createExpression();
			case Bpmn20Package.FORMAL_EXPRESSION: return createFormalExpression();
			case Bpmn20Package.GATEWAY: return createGateway();
			case Bpmn20Package.GLOBAL_CHOREOGRAPHY_TASK: return createGlobalChoreographyTask();
			case Bpmn20Package.GLOBAL_TASK: return createGlobalTask();
			case Bpmn20Package.HUMAN_PERFORMER: return createHumanPerformer();
			case Bpmn20Package.INCLUSIVE_GATEWAY: return createInclusiveGateway();
			case Bpmn20Package.INPUT_SET: return createInputSet();
			case Bpmn20Package.INTERFACE: return createInterface();
			case Bpmn20Package.INTERMEDIATE_RECEIVE_EVENT: return createIntermediateReceiveEvent();
			case Bpmn20Package.INTERMEDIATE_SEND_EVENT: return createIntermediateSendEvent();
			case Bpmn20Package.LINK_EVENT_DEFINITION: return createLinkEventDefinition();
			case Bpmn20Package.MANUAL_TASK: return createManualTask();
			case Bpmn20Package.MESSAGE: return createMessage();
			case Bpmn20Package.MESSAGE_EVENT_DEFINITION: return createMessageEventDefinition();
			case Bpmn20Package.MESSAGE_FLOW: return createMessageFlow();
			case Bpmn20Package.MULTI_INSTANCE_LOOP_CHARACTERISTICS: return createMultiInstanceLoopCharacteristics();
			case Bpmn20Package.OPERATION: return createOperation();
			case Bpmn20Package.OUTPUT_SET: return createOutputSet();
			case Bpmn20Package.PARALLEL_GATEWAY: return createParallelGateway();
			case Bpmn20Package.PARAMETER: return createParameter();
			case Bpmn20Package.PARAMETER_BINDING: return createParameterBinding();
			case Bpmn20Package.PARTICIPANT: return createParticipant();
			case Bpmn20Package.PEOPLE_ASSIGNMENT: return createPeopleAssignment();
			case Bpmn20Package.PEOPLE_ASSIGNMENT_EXPRESSION: return createPeopleAssignmentExpression();
			case Bpmn20Package.PEOPLE_ASSIGNMENT_LITERAL: return createPeopleAssignmentLiteral();
			case Bpmn20Package.PEOPLE_ASSIGNMENT_PEOPLE_GROUP: return createPeopleAssignmentPeopleGroup();
			case Bpmn20Package.PEOPLE_GROUP: return createPeopleGroup();
			case Bpmn20Package.PERFORMER: return createPerformer();
			case Bpmn20Package.POOL: return createPool();
			case Bpmn20Package.POTENTIAL_OWNER: return createPotentialOwner();
			case Bpmn20Package.PROCESS: return createProcess();
			case Bpmn20Package.RENDERING: return createRendering();
			case Bpmn20Package.SEQUENCE_FLOW: return createSequenceFlow();
			case Bpmn20Package.SIGNAL: return createSignal();
			case Bpmn20Package.SIGNAL_EVENT_DEFINITION: return createSignalEventDefinition();
			case Bpmn20Package.STANDARD_LOOP_CHARACTERISTICS: return createStandardLoopCharacteristics();
			case Bpmn20Package.START_EVENT: return createStartEvent();
			case Bpmn20Package.STRUCTURE_DEFINITION: return createStructureDefinition();
			case Bpmn20Package.SUB_PROCESS: return createSubProcess();
			case Bpmn20Package.TASK: return createTask();
			case Bpmn20Package.TERMINATE_EVENT_DEFINITION: return createTerminateEventDefinition();
			case Bpmn20Package.TIMER_EVENT_DEFINITION: return createTimerEventDefinition();
			case Bpmn20Package.USER_TASK: return createUserTask();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	public com.ibm.bpmn20.ActivityDataRequirement createActivityDataRequirement() {
		ActivityDataRequirementImpl activityDataRequirement = new ActivityDataRequirementImpl();
		return activityDataRequirement;
	}

	/** @generated */
	public com.ibm.bpmn20.ActivityDataResult createActivityDataResult() {
		ActivityDataResultImpl activityDataResult = new ActivityDataResultImpl();
		return activityDataResult;
	}

	/** @generated */
	public com.ibm.bpmn20.BoundaryEvent createBoundaryEvent() {
		BoundaryEventImpl boundaryEvent = new BoundaryEventImpl();
		return boundaryEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.CallActivity createCallActivity() {
		CallActivityImpl callActivity = new CallActivityImpl();
		return callActivity;
	}

	/** @generated */
	public com.ibm.bpmn20.CancelEventDefinition createCancelEventDefinition() {
		CancelEventDefinitionImpl cancelEventDefinition = new CancelEventDefinitionImpl();
		return cancelEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.Choreography createChoreography() {
		ChoreographyImpl choreography = new ChoreographyImpl();
		return choreography;
	}

	/** @generated */
	public com.ibm.bpmn20.ChoreographyReference createChoreographyReference() {
		ChoreographyReferenceImpl choreographyReference = new ChoreographyReferenceImpl();
		return choreographyReference;
	}

	/** @generated */
	public com.ibm.bpmn20.ChoreographySubProcess createChoreographySubProcess() {
		ChoreographySubProcessImpl choreographySubProcess = new ChoreographySubProcessImpl();
		return choreographySubProcess;
	}

	/** @generated */
	public com.ibm.bpmn20.ChoreographyTask createChoreographyTask() {
		ChoreographyTaskImpl choreographyTask = new ChoreographyTaskImpl();
		return choreographyTask;
	}

	/** @generated */
	public com.ibm.bpmn20.Collaboration createCollaboration() {
		CollaborationImpl collaboration = new CollaborationImpl();
		return collaboration;
	}

	/** @generated */
	public com.ibm.bpmn20.CompensateEventDefinition createCompensateEventDefinition() {
		CompensateEventDefinitionImpl compensateEventDefinition = new CompensateEventDefinitionImpl();
		return compensateEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.ComplexGateway createComplexGateway() {
		ComplexGatewayImpl complexGateway = new ComplexGatewayImpl();
		return complexGateway;
	}

	/** @generated */
	public com.ibm.bpmn20.ConditionalEventDefinition createConditionalEventDefinition() {
		ConditionalEventDefinitionImpl conditionalEventDefinition = new ConditionalEventDefinitionImpl();
		return conditionalEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.DataAssociation createDataAssociation() {
		DataAssociationImpl dataAssociation = new DataAssociationImpl();
		return dataAssociation;
	}

	/** @generated */
	public com.ibm.bpmn20.DataInput createDataInput() {
		DataInputImpl dataInput = new DataInputImpl();
		return dataInput;
	}

	/** @generated */
	public com.ibm.bpmn20.DataObject createDataObject() {
		DataObjectImpl dataObject = new DataObjectImpl();
		return dataObject;
	}

	/** @generated */
	public com.ibm.bpmn20.DataOutput createDataOutput() {
		DataOutputImpl dataOutput = new DataOutputImpl();
		return dataOutput;
	}

	/** @generated */
	public com.ibm.bpmn20.Definitions createDefinitions() {
		DefinitionsImpl definitions = new DefinitionsImpl();
		return definitions;
	}

	/** @generated */
	public com.ibm.bpmn20.DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	/** @generated */
	public com.ibm.bpmn20.Documentation createDocumentation() {
		DocumentationImpl documentation = new DocumentationImpl();
		return documentation;
	}

	/** @generated */
	public com.ibm.bpmn20.EndEvent createEndEvent() {
		EndEventImpl endEvent = new EndEventImpl();
		return endEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.Error createError() {
		ErrorImpl error = new ErrorImpl();
		return error;
	}

	/** @generated */
	public com.ibm.bpmn20.ErrorEventDefinition createErrorEventDefinition() {
		ErrorEventDefinitionImpl errorEventDefinition = new ErrorEventDefinitionImpl();
		return errorEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.Escalation createEscalation() {
		EscalationImpl escalation = new EscalationImpl();
		return escalation;
	}

	/** @generated */
	public com.ibm.bpmn20.EscalationEventDefinition createEscalationEventDefinition() {
		EscalationEventDefinitionImpl escalationEventDefinition = new EscalationEventDefinitionImpl();
		return escalationEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.Event createEvent() {
		EventImpl event = new EventImpl();
		return event;
	}

	/** @generated */
	public com.ibm.bpmn20.EventBasedGateway createEventBasedGateway() {
		EventBasedGatewayImpl eventBasedGateway = new EventBasedGatewayImpl();
		return eventBasedGateway;
	}

	/** @generated */
	public com.ibm.bpmn20.ExclusiveGateway createExclusiveGateway() {
		ExclusiveGatewayImpl exclusiveGateway = new ExclusiveGatewayImpl();
		return exclusiveGateway;
	}

	/** @generated */
	public com.ibm.bpmn20.Expression createExpression() {
		ExpressionImpl expression = new ExpressionImpl();
		return expression;
	}

	/** @generated */
	public com.ibm.bpmn20.FormalExpression createFormalExpression() {
		FormalExpressionImpl formalExpression = new FormalExpressionImpl();
		return formalExpression;
	}

	/** @generated */
	public com.ibm.bpmn20.Gateway createGateway() {
		GatewayImpl gateway = new GatewayImpl();
		return gateway;
	}

	/** @generated */
	public com.ibm.bpmn20.GlobalChoreographyTask createGlobalChoreographyTask() {
		GlobalChoreographyTaskImpl globalChoreographyTask = new GlobalChoreographyTaskImpl();
		return globalChoreographyTask;
	}

	/** @generated */
	public com.ibm.bpmn20.GlobalTask createGlobalTask() {
		GlobalTaskImpl globalTask = new GlobalTaskImpl();
		return globalTask;
	}

	/** @generated */
	public com.ibm.bpmn20.HumanPerformer createHumanPerformer() {
		HumanPerformerImpl humanPerformer = new HumanPerformerImpl();
		return humanPerformer;
	}

	/** @generated */
	public com.ibm.bpmn20.InclusiveGateway createInclusiveGateway() {
		InclusiveGatewayImpl inclusiveGateway = new InclusiveGatewayImpl();
		return inclusiveGateway;
	}

	/** @generated */
	public com.ibm.bpmn20.InputSet createInputSet() {
		InputSetImpl inputSet = new InputSetImpl();
		return inputSet;
	}

	/** @generated */
	public com.ibm.bpmn20.Interface createInterface() {
		InterfaceImpl interface_ = new InterfaceImpl();
		return interface_;
	}

	/** @generated */
	public com.ibm.bpmn20.IntermediateReceiveEvent createIntermediateReceiveEvent() {
		IntermediateReceiveEventImpl intermediateReceiveEvent = new IntermediateReceiveEventImpl();
		return intermediateReceiveEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.IntermediateSendEvent createIntermediateSendEvent() {
		IntermediateSendEventImpl intermediateSendEvent = new IntermediateSendEventImpl();
		return intermediateSendEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.LinkEventDefinition createLinkEventDefinition() {
		LinkEventDefinitionImpl linkEventDefinition = new LinkEventDefinitionImpl();
		return linkEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.ManualTask createManualTask() {
		ManualTaskImpl manualTask = new ManualTaskImpl();
		return manualTask;
	}

	/** @generated */
	public com.ibm.bpmn20.Message createMessage() {
		MessageImpl message = new MessageImpl();
		return message;
	}

	/** @generated */
	public com.ibm.bpmn20.MessageEventDefinition createMessageEventDefinition() {
		MessageEventDefinitionImpl messageEventDefinition = new MessageEventDefinitionImpl();
		return messageEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.MessageFlow createMessageFlow() {
		MessageFlowImpl messageFlow = new MessageFlowImpl();
		return messageFlow;
	}

	/** @generated */
	public com.ibm.bpmn20.MultiInstanceLoopCharacteristics createMultiInstanceLoopCharacteristics() {
		MultiInstanceLoopCharacteristicsImpl multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristicsImpl();
		return multiInstanceLoopCharacteristics;
	}

	/** @generated */
	public com.ibm.bpmn20.Operation createOperation() {
		OperationImpl operation = new OperationImpl();
		return operation;
	}

	/** @generated */
	public com.ibm.bpmn20.OutputSet createOutputSet() {
		OutputSetImpl outputSet = new OutputSetImpl();
		return outputSet;
	}

	/** @generated */
	public com.ibm.bpmn20.ParallelGateway createParallelGateway() {
		ParallelGatewayImpl parallelGateway = new ParallelGatewayImpl();
		return parallelGateway;
	}

	/** @generated */
	public com.ibm.bpmn20.Parameter createParameter() {
		ParameterImpl parameter = new ParameterImpl();
		return parameter;
	}

	/** @generated */
	public com.ibm.bpmn20.ParameterBinding createParameterBinding() {
		ParameterBindingImpl parameterBinding = new ParameterBindingImpl();
		return parameterBinding;
	}

	/** @generated */
	public com.ibm.bpmn20.Participant createParticipant() {
		ParticipantImpl participant = new ParticipantImpl();
		return participant;
	}

	/** @generated */
	public com.ibm.bpmn20.PeopleAssignment createPeopleAssignment() {
		PeopleAssignmentImpl peopleAssignment = new PeopleAssignmentImpl();
		return peopleAssignment;
	}

	/** @generated */
	public com.ibm.bpmn20.PeopleAssignmentExpression createPeopleAssignmentExpression() {
		PeopleAssignmentExpressionImpl peopleAssignmentExpression = new PeopleAssignmentExpressionImpl();
		return peopleAssignmentExpression;
	}

	/** @generated */
	public com.ibm.bpmn20.PeopleAssignmentLiteral createPeopleAssignmentLiteral() {
		PeopleAssignmentLiteralImpl peopleAssignmentLiteral = new PeopleAssignmentLiteralImpl();
		return peopleAssignmentLiteral;
	}

	/** @generated */
	public com.ibm.bpmn20.PeopleAssignmentPeopleGroup createPeopleAssignmentPeopleGroup() {
		PeopleAssignmentPeopleGroupImpl peopleAssignmentPeopleGroup = new PeopleAssignmentPeopleGroupImpl();
		return peopleAssignmentPeopleGroup;
	}

	/** @generated */
	public com.ibm.bpmn20.PeopleGroup createPeopleGroup() {
		PeopleGroupImpl peopleGroup = new PeopleGroupImpl();
		return peopleGroup;
	}

	/** @generated */
	public com.ibm.bpmn20.Performer createPerformer() {
		PerformerImpl performer = new PerformerImpl();
		return performer;
	}

	/** @generated */
	public com.ibm.bpmn20.Pool createPool() {
		PoolImpl pool = new PoolImpl();
		return pool;
	}

	/** @generated */
	public com.ibm.bpmn20.PotentialOwner createPotentialOwner() {
		PotentialOwnerImpl potentialOwner = new PotentialOwnerImpl();
		return potentialOwner;
	}

	/** @generated */
	public com.ibm.bpmn20.Process createProcess() {
		ProcessImpl process = new ProcessImpl();
		return process;
	}

	/** @generated */
	public com.ibm.bpmn20.Rendering createRendering() {
		RenderingImpl rendering = new RenderingImpl();
		return rendering;
	}

	/** @generated */
	public com.ibm.bpmn20.SequenceFlow createSequenceFlow() {
		SequenceFlowImpl sequenceFlow = new SequenceFlowImpl();
		return sequenceFlow;
	}

	/** @generated */
	public com.ibm.bpmn20.Signal createSignal() {
		SignalImpl signal = new SignalImpl();
		return signal;
	}

	/** @generated */
	public com.ibm.bpmn20.SignalEventDefinition createSignalEventDefinition() {
		SignalEventDefinitionImpl signalEventDefinition = new SignalEventDefinitionImpl();
		return signalEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.StandardLoopCharacteristics createStandardLoopCharacteristics() {
		StandardLoopCharacteristicsImpl standardLoopCharacteristics = new StandardLoopCharacteristicsImpl();
		return standardLoopCharacteristics;
	}

	/** @generated */
	public com.ibm.bpmn20.StartEvent createStartEvent() {
		StartEventImpl startEvent = new StartEventImpl();
		return startEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.StructureDefinition createStructureDefinition() {
		StructureDefinitionImpl structureDefinition = new StructureDefinitionImpl();
		return structureDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.SubProcess createSubProcess() {
		SubProcessImpl subProcess = new SubProcessImpl();
		return subProcess;
	}

	/** @generated */
	public com.ibm.bpmn20.Task createTask() {
		TaskImpl task = new TaskImpl();
		return task;
	}

	/** @generated */
	public com.ibm.bpmn20.TerminateEventDefinition createTerminateEventDefinition() {
		TerminateEventDefinitionImpl terminateEventDefinition = new TerminateEventDefinitionImpl();
		return terminateEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.TimerEventDefinition createTimerEventDefinition() {
		TimerEventDefinitionImpl timerEventDefinition = new TimerEventDefinitionImpl();
		return timerEventDefinition;
	}

	/** @generated */
	public com.ibm.bpmn20.UserTask createUserTask() {
		UserTaskImpl userTask = new UserTaskImpl();
		return userTask;
	}

	/** @generated */
	public Bpmn20Package getBpmn20Package() {
		return (Bpmn20Package)getEPackage();
	}

} // Bpmn20FactoryImpl
