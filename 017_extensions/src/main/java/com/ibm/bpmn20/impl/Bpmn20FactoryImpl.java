/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.Assignment;
import com.ibm.bpmn20.BoundaryEvent;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.CancelEventDefinition;
import com.ibm.bpmn20.Choreography;
import com.ibm.bpmn20.ChoreographyReference;
import com.ibm.bpmn20.ChoreographySubProcess;
import com.ibm.bpmn20.ChoreographyTask;
import com.ibm.bpmn20.Collaboration;
import com.ibm.bpmn20.CompensateEventDefinition;
import com.ibm.bpmn20.ComplexGateway;
import com.ibm.bpmn20.ConditionalEventDefinition;
import com.ibm.bpmn20.DataAssociation;
import com.ibm.bpmn20.DataInput;
import com.ibm.bpmn20.DataObject;
import com.ibm.bpmn20.DataOutput;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.DocumentRoot;
import com.ibm.bpmn20.Documentation;
import com.ibm.bpmn20.EndEvent;
import com.ibm.bpmn20.ErrorEventDefinition;
import com.ibm.bpmn20.Escalation;
import com.ibm.bpmn20.EscalationEventDefinition;
import com.ibm.bpmn20.Event;
import com.ibm.bpmn20.EventBasedGateway;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.Expression;
import com.ibm.bpmn20.Extension;
import com.ibm.bpmn20.FormalExpression;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.GlobalChoreographyTask;
import com.ibm.bpmn20.GlobalTask;
import com.ibm.bpmn20.HumanPerformer;
import com.ibm.bpmn20.Import;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.InputSet;
import com.ibm.bpmn20.Interface;
import com.ibm.bpmn20.IntermediateReceiveEvent;
import com.ibm.bpmn20.IntermediateSendEvent;
import com.ibm.bpmn20.LinkEventDefinition;
import com.ibm.bpmn20.ManualTask;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.MultiInstanceLoopCharacteristics;
import com.ibm.bpmn20.Operation;
import com.ibm.bpmn20.OutputSet;
import com.ibm.bpmn20.ParallelGateway;
import com.ibm.bpmn20.Parameter;
import com.ibm.bpmn20.ParameterBinding;
import com.ibm.bpmn20.Participant;
import com.ibm.bpmn20.PeopleAssignment;
import com.ibm.bpmn20.PeopleAssignmentExpression;
import com.ibm.bpmn20.PeopleAssignmentLiteral;
import com.ibm.bpmn20.PeopleAssignmentPeopleGroup;
import com.ibm.bpmn20.PeopleGroup;
import com.ibm.bpmn20.Performer;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.PotentialOwner;
import com.ibm.bpmn20.ProcessType;
import com.ibm.bpmn20.Rendering;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.bpmn20.Signal;
import com.ibm.bpmn20.SignalEventDefinition;
import com.ibm.bpmn20.StandardLoopCharacteristics;
import com.ibm.bpmn20.StartEvent;
import com.ibm.bpmn20.StructureDefinition;
import com.ibm.bpmn20.SubProcess;
import com.ibm.bpmn20.Task;
import com.ibm.bpmn20.TerminateEventDefinition;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.bpmn20.UserTask;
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
public class Bpmn20FactoryImpl extends EFactoryImpl implements Bpmn20Factory {
	/**
	 * Creates the default factory implementation.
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
			case Bpmn20Package.ASSIGNMENT: return createAssignment();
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
			case Bpmn20Package.EXTENSION: return createExtension();
			case Bpmn20Package.FORMAL_EXPRESSION: return createFormalExpression();
			case Bpmn20Package.GATEWAY: return createGateway();
			case Bpmn20Package.GLOBAL_CHOREOGRAPHY_TASK: return createGlobalChoreographyTask();
			case Bpmn20Package.GLOBAL_TASK: return createGlobalTask();
			case Bpmn20Package.HUMAN_PERFORMER: return createHumanPerformer();
			case Bpmn20Package.IMPORT: return createImport();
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
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case Bpmn20Package.PROCESS_TYPE:
				return createProcessTypeFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case Bpmn20Package.PROCESS_TYPE:
				return convertProcessTypeToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/** @generated */
	public ActivityDataRequirement createActivityDataRequirement() {
		ActivityDataRequirementImpl activityDataRequirement = new ActivityDataRequirementImpl();
		return activityDataRequirement;
	}

	/** @generated */
	public ActivityDataResult createActivityDataResult() {
		ActivityDataResultImpl activityDataResult = new ActivityDataResultImpl();
		return activityDataResult;
	}

	/** @generated */
	public Assignment createAssignment() {
		AssignmentImpl assignment = new AssignmentImpl();
		return assignment;
	}

	/** @generated */
	public BoundaryEvent createBoundaryEvent() {
		BoundaryEventImpl boundaryEvent = new BoundaryEventImpl();
		return boundaryEvent;
	}

	/** @generated */
	public CallActivity createCallActivity() {
		CallActivityImpl callActivity = new CallActivityImpl();
		return callActivity;
	}

	/** @generated */
	public CancelEventDefinition createCancelEventDefinition() {
		CancelEventDefinitionImpl cancelEventDefinition = new CancelEventDefinitionImpl();
		return cancelEventDefinition;
	}

	/** @generated */
	public Choreography createChoreography() {
		ChoreographyImpl choreography = new ChoreographyImpl();
		return choreography;
	}

	/** @generated */
	public ChoreographyReference createChoreographyReference() {
		ChoreographyReferenceImpl choreographyReference = new ChoreographyReferenceImpl();
		return choreographyReference;
	}

	/** @generated */
	public ChoreographySubProcess createChoreographySubProcess() {
		ChoreographySubProcessImpl choreographySubProcess = new ChoreographySubProcessImpl();
		return choreographySubProcess;
	}

	/** @generated */
	public ChoreographyTask createChoreographyTask() {
		ChoreographyTaskImpl choreographyTask = new ChoreographyTaskImpl();
		return choreographyTask;
	}

	/** @generated */
	public Collaboration createCollaboration() {
		CollaborationImpl collaboration = new CollaborationImpl();
		return collaboration;
	}

	/** @generated */
	public CompensateEventDefinition createCompensateEventDefinition() {
		CompensateEventDefinitionImpl compensateEventDefinition = new CompensateEventDefinitionImpl();
		return compensateEventDefinition;
	}

	/** @generated */
	public ComplexGateway createComplexGateway() {
		ComplexGatewayImpl complexGateway = new ComplexGatewayImpl();
		return complexGateway;
	}

	/** @generated */
	public ConditionalEventDefinition createConditionalEventDefinition() {
		ConditionalEventDefinitionImpl conditionalEventDefinition = new ConditionalEventDefinitionImpl();
		return conditionalEventDefinition;
	}

	/** @generated */
	public DataAssociation createDataAssociation() {
		DataAssociationImpl dataAssociation = new DataAssociationImpl();
		return dataAssociation;
	}

	/** @generated */
	public DataInput createDataInput() {
		DataInputImpl dataInput = new DataInputImpl();
		return dataInput;
	}

	/** @generated */
	public DataObject createDataObject() {
		DataObjectImpl dataObject = new DataObjectImpl();
		return dataObject;
	}

	/** @generated */
	public DataOutput createDataOutput() {
		DataOutputImpl dataOutput = new DataOutputImpl();
		return dataOutput;
	}

	/** @generated */
	public Definitions createDefinitions() {
		DefinitionsImpl definitions = new DefinitionsImpl();
		return definitions;
	}

	/** @generated */
	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	/** @generated */
	public Documentation createDocumentation() {
		DocumentationImpl documentation = new DocumentationImpl();
		return documentation;
	}

	/** @generated */
	public EndEvent createEndEvent() {
		EndEventImpl endEvent = new EndEventImpl();
		return endEvent;
	}

	/** @generated */
	public com.ibm.bpmn20.Error createError() {
		ErrorImpl error = new ErrorImpl();
		return error;
	}

	/** @generated */
	public ErrorEventDefinition createErrorEventDefinition() {
		ErrorEventDefinitionImpl errorEventDefinition = new ErrorEventDefinitionImpl();
		return errorEventDefinition;
	}

	/** @generated */
	public Escalation createEscalation() {
		EscalationImpl escalation = new EscalationImpl();
		return escalation;
	}

	/** @generated */
	public EscalationEventDefinition createEscalationEventDefinition() {
		EscalationEventDefinitionImpl escalationEventDefinition = new EscalationEventDefinitionImpl();
		return escalationEventDefinition;
	}

	/** @generated */
	public Event createEvent() {
		EventImpl event = new EventImpl();
		return event;
	}

	/** @generated */
	public EventBasedGateway createEventBasedGateway() {
		EventBasedGatewayImpl eventBasedGateway = new EventBasedGatewayImpl();
		return eventBasedGateway;
	}

	/** @generated */
	public ExclusiveGateway createExclusiveGateway() {
		ExclusiveGatewayImpl exclusiveGateway = new ExclusiveGatewayImpl();
		return exclusiveGateway;
	}

	/** @generated */
	public Expression createExpression() {
		ExpressionImpl expression = new ExpressionImpl();
		return expression;
	}

	/** @generated */
	public Extension createExtension() {
		ExtensionImpl extension = new ExtensionImpl();
		return extension;
	}

	/** @generated */
	public FormalExpression createFormalExpression() {
		FormalExpressionImpl formalExpression = new FormalExpressionImpl();
		return formalExpression;
	}

	/** @generated */
	public Gateway createGateway() {
		GatewayImpl gateway = new GatewayImpl();
		return gateway;
	}

	/** @generated */
	public GlobalChoreographyTask createGlobalChoreographyTask() {
		GlobalChoreographyTaskImpl globalChoreographyTask = new GlobalChoreographyTaskImpl();
		return globalChoreographyTask;
	}

	/** @generated */
	public GlobalTask createGlobalTask() {
		GlobalTaskImpl globalTask = new GlobalTaskImpl();
		return globalTask;
	}

	/** @generated */
	public HumanPerformer createHumanPerformer() {
		HumanPerformerImpl humanPerformer = new HumanPerformerImpl();
		return humanPerformer;
	}

	/** @generated */
	public Import createImport() {
		ImportImpl import_ = new ImportImpl();
		return import_;
	}

	/** @generated */
	public InclusiveGateway createInclusiveGateway() {
		InclusiveGatewayImpl inclusiveGateway = new InclusiveGatewayImpl();
		return inclusiveGateway;
	}

	/** @generated */
	public InputSet createInputSet() {
		InputSetImpl inputSet = new InputSetImpl();
		return inputSet;
	}

	/** @generated */
	public Interface createInterface() {
		InterfaceImpl interface_ = new InterfaceImpl();
		return interface_;
	}

	/** @generated */
	public IntermediateReceiveEvent createIntermediateReceiveEvent() {
		IntermediateReceiveEventImpl intermediateReceiveEvent = new IntermediateReceiveEventImpl();
		return intermediateReceiveEvent;
	}

	/** @generated */
	public IntermediateSendEvent createIntermediateSendEvent() {
		IntermediateSendEventImpl intermediateSendEvent = new IntermediateSendEventImpl();
		return intermediateSendEvent;
	}

	/** @generated */
	public LinkEventDefinition createLinkEventDefinition() {
		LinkEventDefinitionImpl linkEventDefinition = new LinkEventDefinitionImpl();
		return linkEventDefinition;
	}

	/** @generated */
	public ManualTask createManualTask() {
		ManualTaskImpl manualTask = new ManualTaskImpl();
		return manualTask;
	}

	/** @generated */
	public Message createMessage() {
		MessageImpl message = new MessageImpl();
		return message;
	}

	/** @generated */
	public MessageEventDefinition createMessageEventDefinition() {
		MessageEventDefinitionImpl messageEventDefinition = new MessageEventDefinitionImpl();
		return messageEventDefinition;
	}

	/** @generated */
	public MessageFlow createMessageFlow() {
		MessageFlowImpl messageFlow = new MessageFlowImpl();
		return messageFlow;
	}

	/** @generated */
	public MultiInstanceLoopCharacteristics createMultiInstanceLoopCharacteristics() {
		MultiInstanceLoopCharacteristicsImpl multiInstanceLoopCharacteristics = new MultiInstanceLoopCharacteristicsImpl();
		return multiInstanceLoopCharacteristics;
	}

	/** @generated */
	public Operation createOperation() {
		OperationImpl operation = new OperationImpl();
		return operation;
	}

	/** @generated */
	public OutputSet createOutputSet() {
		OutputSetImpl outputSet = new OutputSetImpl();
		return outputSet;
	}

	/** @generated */
	public ParallelGateway createParallelGateway() {
		ParallelGatewayImpl parallelGateway = new ParallelGatewayImpl();
		return parallelGateway;
	}

	/** @generated */
	public Parameter createParameter() {
		ParameterImpl parameter = new ParameterImpl();
		return parameter;
	}

	/** @generated */
	public ParameterBinding createParameterBinding() {
		ParameterBindingImpl parameterBinding = new ParameterBindingImpl();
		return parameterBinding;
	}

	/** @generated */
	public Participant createParticipant() {
		ParticipantImpl participant = new ParticipantImpl();
		return participant;
	}

	/** @generated */
	public PeopleAssignment createPeopleAssignment() {
		PeopleAssignmentImpl peopleAssignment = new PeopleAssignmentImpl();
		return peopleAssignment;
	}

	/** @generated */
	public PeopleAssignmentExpression createPeopleAssignmentExpression() {
		PeopleAssignmentExpressionImpl peopleAssignmentExpression = new PeopleAssignmentExpressionImpl();
		return peopleAssignmentExpression;
	}

	/** @generated */
	public PeopleAssignmentLiteral createPeopleAssignmentLiteral() {
		PeopleAssignmentLiteralImpl peopleAssignmentLiteral = new PeopleAssignmentLiteralImpl();
		return peopleAssignmentLiteral;
	}

	/** @generated */
	public PeopleAssignmentPeopleGroup createPeopleAssignmentPeopleGroup() {
		PeopleAssignmentPeopleGroupImpl peopleAssignmentPeopleGroup = new PeopleAssignmentPeopleGroupImpl();
		return peopleAssignmentPeopleGroup;
	}

	/** @generated */
	public PeopleGroup createPeopleGroup() {
		PeopleGroupImpl peopleGroup = new PeopleGroupImpl();
		return peopleGroup;
	}

	/** @generated */
	public Performer createPerformer() {
		PerformerImpl performer = new PerformerImpl();
		return performer;
	}

	/** @generated */
	public Pool createPool() {
		PoolImpl pool = new PoolImpl();
		return pool;
	}

	/** @generated */
	public PotentialOwner createPotentialOwner() {
		PotentialOwnerImpl potentialOwner = new PotentialOwnerImpl();
		return potentialOwner;
	}

	/** @generated */
	public com.ibm.bpmn20.Process createProcess() {
		ProcessImpl process = new ProcessImpl();
		return process;
	}

	/** @generated */
	public Rendering createRendering() {
		RenderingImpl rendering = new RenderingImpl();
		return rendering;
	}

	/** @generated */
	public SequenceFlow createSequenceFlow() {
		SequenceFlowImpl sequenceFlow = new SequenceFlowImpl();
		return sequenceFlow;
	}

	/** @generated */
	public Signal createSignal() {
		SignalImpl signal = new SignalImpl();
		return signal;
	}

	/** @generated */
	public SignalEventDefinition createSignalEventDefinition() {
		SignalEventDefinitionImpl signalEventDefinition = new SignalEventDefinitionImpl();
		return signalEventDefinition;
	}

	/** @generated */
	public StandardLoopCharacteristics createStandardLoopCharacteristics() {
		StandardLoopCharacteristicsImpl standardLoopCharacteristics = new StandardLoopCharacteristicsImpl();
		return standardLoopCharacteristics;
	}

	/** @generated */
	public StartEvent createStartEvent() {
		StartEventImpl startEvent = new StartEventImpl();
		return startEvent;
	}

	/** @generated */
	public StructureDefinition createStructureDefinition() {
		StructureDefinitionImpl structureDefinition = new StructureDefinitionImpl();
		return structureDefinition;
	}

	/** @generated */
	public SubProcess createSubProcess() {
		SubProcessImpl subProcess = new SubProcessImpl();
		return subProcess;
	}

	/** @generated */
	public Task createTask() {
		TaskImpl task = new TaskImpl();
		return task;
	}

	/** @generated */
	public TerminateEventDefinition createTerminateEventDefinition() {
		TerminateEventDefinitionImpl terminateEventDefinition = new TerminateEventDefinitionImpl();
		return terminateEventDefinition;
	}

	/** @generated */
	public TimerEventDefinition createTimerEventDefinition() {
		TimerEventDefinitionImpl timerEventDefinition = new TimerEventDefinitionImpl();
		return timerEventDefinition;
	}

	/** @generated */
	public UserTask createUserTask() {
		UserTaskImpl userTask = new UserTaskImpl();
		return userTask;
	}

	/** @generated */
	public ProcessType createProcessTypeFromString(EDataType eDataType, String initialValue) {
		ProcessType result = ProcessType.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/** @generated */
	public String convertProcessTypeToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/** @generated */
	public Bpmn20Package getBpmn20Package() {
		return (Bpmn20Package)getEPackage();
	}

	/**
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static Bpmn20Package getPackage() {
		return Bpmn20Package.eINSTANCE;
	}

} //Bpmn20FactoryImpl
