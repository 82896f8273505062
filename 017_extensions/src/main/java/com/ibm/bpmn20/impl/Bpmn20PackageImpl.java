/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Activity;
import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.ActivityRequirement;
import com.ibm.bpmn20.ActivityResult;
import com.ibm.bpmn20.Artifact;
import com.ibm.bpmn20.Assignment;
import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.BoundaryEvent;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.CallableElement;
import com.ibm.bpmn20.CancelEventDefinition;
import com.ibm.bpmn20.CatchEvent;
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
import com.ibm.bpmn20.Error;
import com.ibm.bpmn20.ErrorEventDefinition;
import com.ibm.bpmn20.Escalation;
import com.ibm.bpmn20.EscalationEventDefinition;
import com.ibm.bpmn20.Event;
import com.ibm.bpmn20.EventBasedGateway;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.Expression;
import com.ibm.bpmn20.Extension;
import com.ibm.bpmn20.FlowElement;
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
import com.ibm.bpmn20.LoopCharacteristics;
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
import com.ibm.bpmn20.Process;
import com.ibm.bpmn20.ProcessType;
import com.ibm.bpmn20.Rendering;
import com.ibm.bpmn20.ReusableElement;
import com.ibm.bpmn20.RootElement;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.bpmn20.Signal;
import com.ibm.bpmn20.SignalEventDefinition;
import com.ibm.bpmn20.StandardLoopCharacteristics;
import com.ibm.bpmn20.StartEvent;
import com.ibm.bpmn20.StructureDefinition;
import com.ibm.bpmn20.SubProcess;
import com.ibm.bpmn20.Task;
import com.ibm.bpmn20.TerminateEventDefinition;
import com.ibm.bpmn20.ThrowEvent;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.bpmn20.UserTask;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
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
	private EClass activityEClass = null;

	/** @generated */
	private EClass activityDataRequirementEClass = null;

	/** @generated */
	private EClass activityDataResultEClass = null;

	/** @generated */
	private EClass activityRequirementEClass = null;

	/** @generated */
	private EClass activityResultEClass = null;

	/** @generated */
	private EClass artifactEClass = null;

	/** @generated */
	private EClass assignmentEClass = null;

	/** @generated */
	private EClass baseElementEClass = null;

	/** @generated */
	private EClass boundaryEventEClass = null;

	/** @generated */
	private EClass callActivityEClass = null;

	/** @generated */
	private EClass callableElementEClass = null;

	/** @generated */
	private EClass cancelEventDefinitionEClass = null;

	/** @generated */
	private EClass catchEventEClass = null;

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
	private EClass eventDefinitionEClass = null;

	/** @generated */
	private EClass exclusiveGatewayEClass = null;

	/** @generated */
	private EClass expressionEClass = null;

	/** @generated */
	private EClass extensionEClass = null;

	/** @generated */
	private EClass flowElementEClass = null;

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
	private EClass importEClass = null;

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
	private EClass loopCharacteristicsEClass = null;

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
	private EClass reusableElementEClass = null;

	/** @generated */
	private EClass rootElementEClass = null;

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
	private EClass throwEventEClass = null;

	/** @generated */
	private EClass timerEventDefinitionEClass = null;

	/** @generated */
	private EClass userTaskEClass = null;

	/** @generated */
	private EEnum processTypeEEnum = null;

	/** @generated */
	private Bpmn20PackageImpl() {
		super(eNS_URI, Bpmn20Factory.eINSTANCE);
	}

	/** @generated */
	private static boolean isInited = false;

	/**
	 * Creates, registers and initializes the <b>Package</b> for this model, and for any others upon which it depends.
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

		EPackage.Registry.INSTANCE.put(Bpmn20Package.eNS_URI, theBpmn20Package);
		return theBpmn20Package;
	}

	/** @generated */
	public EClass getActivity() {
		return activityEClass;
	}

	/** @generated */
	public EReference getActivity_ActivityRequirement() {
		return (EReference)activityEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getActivity_ActivityResult() {
		return (EReference)activityEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getActivityDataRequirement() {
		return activityDataRequirementEClass;
	}

	/** @generated */
	public EReference getActivityDataRequirement_DataInput() {
		return (EReference)activityDataRequirementEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getActivityDataRequirement_InputSet() {
		return (EReference)activityDataRequirementEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getActivityDataResult() {
		return activityDataResultEClass;
	}

	/** @generated */
	public EReference getActivityDataResult_DataOutput() {
		return (EReference)activityDataResultEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getActivityDataResult_OutputSet() {
		return (EReference)activityDataResultEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getActivityRequirement() {
		return activityRequirementEClass;
	}

	/** @generated */
	public EReference getActivityRequirement_Activity() {
		return (EReference)activityRequirementEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getActivityResult() {
		return activityResultEClass;
	}

	/** @generated */
	public EReference getActivityResult_Activity() {
		return (EReference)activityResultEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getArtifact() {
		return artifactEClass;
	}

	/** @generated */
	public EClass getAssignment() {
		return assignmentEClass;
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
	public EClass getBoundaryEvent() {
		return boundaryEventEClass;
	}

	/** @generated */
	public EClass getCallActivity() {
		return callActivityEClass;
	}

	/** @generated */
	public EReference getCallActivity_CalledElement() {
		return (EReference)callActivityEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getCallActivity_CalledElementQName() {
		return (EAttribute)callActivityEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getCallableElement() {
		return callableElementEClass;
	}

	/** @generated */
	public EAttribute getCallableElement_Name() {
		return (EAttribute)callableElementEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getCancelEventDefinition() {
		return cancelEventDefinitionEClass;
	}

	/** @generated */
	public EClass getCatchEvent() {
		return catchEventEClass;
	}

	/** @generated */
	public EReference getCatchEvent_Trigger() {
		return (EReference)catchEventEClass.getEStructuralFeatures().get(0);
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
	public EAttribute getCollaboration_Name() {
		return (EAttribute)collaborationEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getCollaboration_Pool() {
		return (EReference)collaborationEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EReference getCollaboration_MessageFlow() {
		return (EReference)collaborationEClass.getEStructuralFeatures().get(2);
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
	public EReference getDataAssociation_SourceRef() {
		return (EReference)dataAssociationEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getDataAssociation_TargetRef() {
		return (EReference)dataAssociationEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getDataInput() {
		return dataInputEClass;
	}

	/** @generated */
	public EReference getDataInput_Requirement() {
		return (EReference)dataInputEClass.getEStructuralFeatures().get(0);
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
	public EReference getDataOutput_Result() {
		return (EReference)dataOutputEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getDefinitions() {
		return definitionsEClass;
	}

	/** @generated */
	public EAttribute getDefinitions_TargetNamespace() {
		return (EAttribute)definitionsEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getDefinitions_Import() {
		return (EReference)definitionsEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EReference getDefinitions_Extension() {
		return (EReference)definitionsEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EReference getDefinitions_ReusableElement() {
		return (EReference)definitionsEClass.getEStructuralFeatures().get(3);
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
	public EClass getEventDefinition() {
		return eventDefinitionEClass;
	}

	/** @generated */
	public EClass getExclusiveGateway() {
		return exclusiveGatewayEClass;
	}

	/** @generated */
	public EReference getExclusiveGateway_Default() {
		return (EReference)exclusiveGatewayEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getExpression() {
		return expressionEClass;
	}

	/** @generated */
	public EClass getExtension() {
		return extensionEClass;
	}

	/** @generated */
	public EAttribute getExtension_Definition() {
		return (EAttribute)extensionEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getExtension_MustUnderstand() {
		return (EAttribute)extensionEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getFlowElement() {
		return flowElementEClass;
	}

	/** @generated */
	public EAttribute getFlowElement_Name() {
		return (EAttribute)flowElementEClass.getEStructuralFeatures().get(0);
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
	public EClass getImport() {
		return importEClass;
	}

	/** @generated */
	public EAttribute getImport_ImportType() {
		return (EAttribute)importEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getImport_Location() {
		return (EAttribute)importEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EAttribute getImport_Namespace() {
		return (EAttribute)importEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EClass getInclusiveGateway() {
		return inclusiveGatewayEClass;
	}

	/** @generated */
	public EReference getInclusiveGateway_Default() {
		return (EReference)inclusiveGatewayEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EClass getInputSet() {
		return inputSetEClass;
	}

	/** @generated */
	public EReference getInputSet_Inputs() {
		return (EReference)inputSetEClass.getEStructuralFeatures().get(0);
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
	public EClass getLoopCharacteristics() {
		return loopCharacteristicsEClass;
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
	public EAttribute getMessage_Name() {
		return (EAttribute)messageEClass.getEStructuralFeatures().get(0);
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
	public EAttribute getMessageFlow_Name() {
		return (EAttribute)messageFlowEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getMessageFlow_SourceRef() {
		return (EReference)messageFlowEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EReference getMessageFlow_TargetRef() {
		return (EReference)messageFlowEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EReference getMessageFlow_MessageRef() {
		return (EReference)messageFlowEClass.getEStructuralFeatures().get(3);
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
	public EReference getOutputSet_Outputs() {
		return (EReference)outputSetEClass.getEStructuralFeatures().get(0);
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
	public EAttribute getPool_Name() {
		return (EAttribute)poolEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getPool_Process() {
		return (EReference)poolEClass.getEStructuralFeatures().get(1);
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
	public EAttribute getProcess_ProcessType() {
		return (EAttribute)processEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getProcess_FlowElement() {
		return (EReference)processEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getRendering() {
		return renderingEClass;
	}

	/** @generated */
	public EClass getReusableElement() {
		return reusableElementEClass;
	}

	/** @generated */
	public EClass getRootElement() {
		return rootElementEClass;
	}

	/** @generated */
	public EClass getSequenceFlow() {
		return sequenceFlowEClass;
	}

	/** @generated */
	public EReference getSequenceFlow_SourceRef() {
		return (EReference)sequenceFlowEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getSequenceFlow_TargetRef() {
		return (EReference)sequenceFlowEClass.getEStructuralFeatures().get(1);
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
	public EClass getThrowEvent() {
		return throwEventEClass;
	}

	/** @generated */
	public EReference getThrowEvent_Result() {
		return (EReference)throwEventEClass.getEStructuralFeatures().get(0);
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
	public EEnum getProcessType() {
		return processTypeEEnum;
	}

	/** @generated */
	public Bpmn20Factory getBpmn20Factory() {
		return (Bpmn20Factory)getEFactoryInstance();
	}

	/** @generated */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		activityEClass = createEClass(ACTIVITY);
		createEReference(activityEClass, ACTIVITY__ACTIVITY_REQUIREMENT);
		createEReference(activityEClass, ACTIVITY__ACTIVITY_RESULT);

		activityDataRequirementEClass = createEClass(ACTIVITY_DATA_REQUIREMENT);
		createEReference(activityDataRequirementEClass, ACTIVITY_DATA_REQUIREMENT__DATA_INPUT);
		createEReference(activityDataRequirementEClass, ACTIVITY_DATA_REQUIREMENT__INPUT_SET);

		activityDataResultEClass = createEClass(ACTIVITY_DATA_RESULT);
		createEReference(activityDataResultEClass, ACTIVITY_DATA_RESULT__DATA_OUTPUT);
		createEReference(activityDataResultEClass, ACTIVITY_DATA_RESULT__OUTPUT_SET);

		activityRequirementEClass = createEClass(ACTIVITY_REQUIREMENT);
		createEReference(activityRequirementEClass, ACTIVITY_REQUIREMENT__ACTIVITY);

		activityResultEClass = createEClass(ACTIVITY_RESULT);
		createEReference(activityResultEClass, ACTIVITY_RESULT__ACTIVITY);

		artifactEClass = createEClass(ARTIFACT);

		assignmentEClass = createEClass(ASSIGNMENT);

		baseElementEClass = createEClass(BASE_ELEMENT);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ANY);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ID);
		createEAttribute(baseElementEClass, BASE_ELEMENT__ANY_ATTRIBUTE);

		boundaryEventEClass = createEClass(BOUNDARY_EVENT);

		callActivityEClass = createEClass(CALL_ACTIVITY);
		createEReference(callActivityEClass, CALL_ACTIVITY__CALLED_ELEMENT);
		createEAttribute(callActivityEClass, CALL_ACTIVITY__CALLED_ELEMENT_Q_NAME);

		callableElementEClass = createEClass(CALLABLE_ELEMENT);
		createEAttribute(callableElementEClass, CALLABLE_ELEMENT__NAME);

		cancelEventDefinitionEClass = createEClass(CANCEL_EVENT_DEFINITION);

		catchEventEClass = createEClass(CATCH_EVENT);
		createEReference(catchEventEClass, CATCH_EVENT__TRIGGER);

		choreographyEClass = createEClass(CHOREOGRAPHY);

		choreographyReferenceEClass = createEClass(CHOREOGRAPHY_REFERENCE);

		choreographySubProcessEClass = createEClass(CHOREOGRAPHY_SUB_PROCESS);

		choreographyTaskEClass = createEClass(CHOREOGRAPHY_TASK);

		collaborationEClass = createEClass(COLLABORATION);
		createEAttribute(collaborationEClass, COLLABORATION__NAME);
		createEReference(collaborationEClass, COLLABORATION__POOL);
		createEReference(collaborationEClass, COLLABORATION__MESSAGE_FLOW);

		compensateEventDefinitionEClass = createEClass(COMPENSATE_EVENT_DEFINITION);

		complexGatewayEClass = createEClass(COMPLEX_GATEWAY);

		conditionalEventDefinitionEClass = createEClass(CONDITIONAL_EVENT_DEFINITION);

		dataAssociationEClass = createEClass(DATA_ASSOCIATION);
		createEReference(dataAssociationEClass, DATA_ASSOCIATION__SOURCE_REF);
		createEReference(dataAssociationEClass, DATA_ASSOCIATION__TARGET_REF);

		dataInputEClass = createEClass(DATA_INPUT);
		createEReference(dataInputEClass, DATA_INPUT__REQUIREMENT);

		dataObjectEClass = createEClass(DATA_OBJECT);

		dataOutputEClass = createEClass(DATA_OUTPUT);
		createEReference(dataOutputEClass, DATA_OUTPUT__RESULT);

		definitionsEClass = createEClass(DEFINITIONS);
		createEAttribute(definitionsEClass, DEFINITIONS__TARGET_NAMESPACE);
		createEReference(definitionsEClass, DEFINITIONS__IMPORT);
		createEReference(definitionsEClass, DEFINITIONS__EXTENSION);
		createEReference(definitionsEClass, DEFINITIONS__REUSABLE_ELEMENT);

		documentRootEClass = createEClass(DOCUMENT_ROOT);
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__DEFINITIONS);

		documentationEClass = createEClass(DOCUMENTATION);

		endEventEClass = createEClass(END_EVENT);

		errorEClass = createEClass(ERROR);

		errorEventDefinitionEClass = createEClass(ERROR_EVENT_DEFINITION);

		escalationEClass = createEClass(ESCALATION);

		escalationEventDefinitionEClass = createEClass(ESCALATION_EVENT_DEFINITION);

		eventEClass = createEClass(EVENT);

		eventBasedGatewayEClass = createEClass(EVENT_BASED_GATEWAY);

		eventDefinitionEClass = createEClass(EVENT_DEFINITION);

		exclusiveGatewayEClass = createEClass(EXCLUSIVE_GATEWAY);
		createEReference(exclusiveGatewayEClass, EXCLUSIVE_GATEWAY__DEFAULT);

		expressionEClass = createEClass(EXPRESSION);

		extensionEClass = createEClass(EXTENSION);
		createEAttribute(extensionEClass, EXTENSION__DEFINITION);
		createEAttribute(extensionEClass, EXTENSION__MUST_UNDERSTAND);

		flowElementEClass = createEClass(FLOW_ELEMENT);
		createEAttribute(flowElementEClass, FLOW_ELEMENT__NAME);

		formalExpressionEClass = createEClass(FORMAL_EXPRESSION);

		gatewayEClass = createEClass(GATEWAY);

		globalChoreographyTaskEClass = createEClass(GLOBAL_CHOREOGRAPHY_TASK);

		globalTaskEClass = createEClass(GLOBAL_TASK);

		humanPerformerEClass = createEClass(HUMAN_PERFORMER);

		importEClass = createEClass(IMPORT);
		createEAttribute(importEClass, IMPORT__IMPORT_TYPE);
		createEAttribute(importEClass, IMPORT__LOCATION);
		createEAttribute(importEClass, IMPORT__NAMESPACE);

		inclusiveGatewayEClass = createEClass(INCLUSIVE_GATEWAY);
		createEReference(inclusiveGatewayEClass, INCLUSIVE_GATEWAY__DEFAULT);

		inputSetEClass = createEClass(INPUT_SET);
		createEReference(inputSetEClass, INPUT_SET__INPUTS);

		interfaceEClass = createEClass(INTERFACE);

		intermediateReceiveEventEClass = createEClass(INTERMEDIATE_RECEIVE_EVENT);

		intermediateSendEventEClass = createEClass(INTERMEDIATE_SEND_EVENT);

		linkEventDefinitionEClass = createEClass(LINK_EVENT_DEFINITION);

		loopCharacteristicsEClass = createEClass(LOOP_CHARACTERISTICS);

		manualTaskEClass = createEClass(MANUAL_TASK);

		messageEClass = createEClass(MESSAGE);
		createEAttribute(messageEClass, MESSAGE__NAME);

		messageEventDefinitionEClass = createEClass(MESSAGE_EVENT_DEFINITION);

		messageFlowEClass = createEClass(MESSAGE_FLOW);
		createEAttribute(messageFlowEClass, MESSAGE_FLOW__NAME);
		createEReference(messageFlowEClass, MESSAGE_FLOW__SOURCE_REF);
		createEReference(messageFlowEClass, MESSAGE_FLOW__TARGET_REF);
		createEReference(messageFlowEClass, MESSAGE_FLOW__MESSAGE_REF);

		multiInstanceLoopCharacteristicsEClass = createEClass(MULTI_INSTANCE_LOOP_CHARACTERISTICS);

		operationEClass = createEClass(OPERATION);

		outputSetEClass = createEClass(OUTPUT_SET);
		createEReference(outputSetEClass, OUTPUT_SET__OUTPUTS);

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
		createEAttribute(poolEClass, POOL__NAME);
		createEReference(poolEClass, POOL__PROCESS);

		potentialOwnerEClass = createEClass(POTENTIAL_OWNER);

		processEClass = createEClass(PROCESS);
		createEAttribute(processEClass, PROCESS__PROCESS_TYPE);
		createEReference(processEClass, PROCESS__FLOW_ELEMENT);

		renderingEClass = createEClass(RENDERING);

		reusableElementEClass = createEClass(REUSABLE_ELEMENT);

		rootElementEClass = createEClass(ROOT_ELEMENT);

		sequenceFlowEClass = createEClass(SEQUENCE_FLOW);
		createEReference(sequenceFlowEClass, SEQUENCE_FLOW__SOURCE_REF);
		createEReference(sequenceFlowEClass, SEQUENCE_FLOW__TARGET_REF);

		signalEClass = createEClass(SIGNAL);

		signalEventDefinitionEClass = createEClass(SIGNAL_EVENT_DEFINITION);

		standardLoopCharacteristicsEClass = createEClass(STANDARD_LOOP_CHARACTERISTICS);

		startEventEClass = createEClass(START_EVENT);

		structureDefinitionEClass = createEClass(STRUCTURE_DEFINITION);

		subProcessEClass = createEClass(SUB_PROCESS);

		taskEClass = createEClass(TASK);

		terminateEventDefinitionEClass = createEClass(TERMINATE_EVENT_DEFINITION);

		throwEventEClass = createEClass(THROW_EVENT);
		createEReference(throwEventEClass, THROW_EVENT__RESULT);

		timerEventDefinitionEClass = createEClass(TIMER_EVENT_DEFINITION);

		userTaskEClass = createEClass(USER_TASK);

		// Create enums
		processTypeEEnum = createEEnum(PROCESS_TYPE);
	}

	/** @generated */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		// Add supertypes to classes
		activityEClass.getESuperTypes().add(this.getFlowElement());
		activityDataRequirementEClass.getESuperTypes().add(this.getActivityRequirement());
		activityDataResultEClass.getESuperTypes().add(this.getActivityResult());
		activityRequirementEClass.getESuperTypes().add(this.getBaseElement());
		activityResultEClass.getESuperTypes().add(this.getBaseElement());
		artifactEClass.getESuperTypes().add(this.getBaseElement());
		assignmentEClass.getESuperTypes().add(this.getBaseElement());
		boundaryEventEClass.getESuperTypes().add(this.getCatchEvent());
		callActivityEClass.getESuperTypes().add(this.getActivity());
		callableElementEClass.getESuperTypes().add(this.getReusableElement());
		cancelEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		catchEventEClass.getESuperTypes().add(this.getEvent());
		choreographyEClass.getESuperTypes().add(this.getBaseElement());
		choreographyReferenceEClass.getESuperTypes().add(this.getBaseElement());
		choreographySubProcessEClass.getESuperTypes().add(this.getBaseElement());
		choreographyTaskEClass.getESuperTypes().add(this.getBaseElement());
		collaborationEClass.getESuperTypes().add(this.getReusableElement());
		compensateEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		complexGatewayEClass.getESuperTypes().add(this.getGateway());
		conditionalEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		dataAssociationEClass.getESuperTypes().add(this.getFlowElement());
		dataInputEClass.getESuperTypes().add(this.getBaseElement());
		dataObjectEClass.getESuperTypes().add(this.getFlowElement());
		dataOutputEClass.getESuperTypes().add(this.getBaseElement());
		definitionsEClass.getESuperTypes().add(this.getBaseElement());
		documentationEClass.getESuperTypes().add(this.getBaseElement());
		endEventEClass.getESuperTypes().add(this.getThrowEvent());
		errorEClass.getESuperTypes().add(this.getReusableElement());
		errorEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		escalationEClass.getESuperTypes().add(this.getReusableElement());
		escalationEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		eventEClass.getESuperTypes().add(this.getFlowElement());
		eventBasedGatewayEClass.getESuperTypes().add(this.getGateway());
		eventDefinitionEClass.getESuperTypes().add(this.getBaseElement());
		exclusiveGatewayEClass.getESuperTypes().add(this.getGateway());
		expressionEClass.getESuperTypes().add(this.getBaseElement());
		flowElementEClass.getESuperTypes().add(this.getBaseElement());
		formalExpressionEClass.getESuperTypes().add(this.getExpression());
		gatewayEClass.getESuperTypes().add(this.getFlowElement());
		globalChoreographyTaskEClass.getESuperTypes().add(this.getBaseElement());
		globalTaskEClass.getESuperTypes().add(this.getCallableElement());
		humanPerformerEClass.getESuperTypes().add(this.getPerformer());
		inclusiveGatewayEClass.getESuperTypes().add(this.getGateway());
		inputSetEClass.getESuperTypes().add(this.getBaseElement());
		interfaceEClass.getESuperTypes().add(this.getReusableElement());
		intermediateReceiveEventEClass.getESuperTypes().add(this.getCatchEvent());
		intermediateSendEventEClass.getESuperTypes().add(this.getThrowEvent());
		linkEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		loopCharacteristicsEClass.getESuperTypes().add(this.getBaseElement());
		manualTaskEClass.getESuperTypes().add(this.getTask());
		messageEClass.getESuperTypes().add(this.getReusableElement());
		messageEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		messageFlowEClass.getESuperTypes().add(this.getBaseElement());
		multiInstanceLoopCharacteristicsEClass.getESuperTypes().add(this.getLoopCharacteristics());
		operationEClass.getESuperTypes().add(this.getBaseElement());
		outputSetEClass.getESuperTypes().add(this.getBaseElement());
		parallelGatewayEClass.getESuperTypes().add(this.getGateway());
		parameterEClass.getESuperTypes().add(this.getBaseElement());
		parameterBindingEClass.getESuperTypes().add(this.getBaseElement());
		participantEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentEClass.getESuperTypes().add(this.getBaseElement());
		peopleAssignmentExpressionEClass.getESuperTypes().add(this.getPeopleAssignment());
		peopleAssignmentLiteralEClass.getESuperTypes().add(this.getPeopleAssignment());
		peopleAssignmentPeopleGroupEClass.getESuperTypes().add(this.getPeopleAssignment());
		peopleGroupEClass.getESuperTypes().add(this.getBaseElement());
		performerEClass.getESuperTypes().add(this.getBaseElement());
		poolEClass.getESuperTypes().add(this.getBaseElement());
		potentialOwnerEClass.getESuperTypes().add(this.getHumanPerformer());
		processEClass.getESuperTypes().add(this.getCallableElement());
		renderingEClass.getESuperTypes().add(this.getBaseElement());
		reusableElementEClass.getESuperTypes().add(this.getRootElement());
		rootElementEClass.getESuperTypes().add(this.getBaseElement());
		sequenceFlowEClass.getESuperTypes().add(this.getFlowElement());
		signalEClass.getESuperTypes().add(this.getReusableElement());
		signalEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		standardLoopCharacteristicsEClass.getESuperTypes().add(this.getLoopCharacteristics());
		startEventEClass.getESuperTypes().add(this.getCatchEvent());
		structureDefinitionEClass.getESuperTypes().add(this.getReusableElement());
		subProcessEClass.getESuperTypes().add(this.getActivity());
		taskEClass.getESuperTypes().add(this.getActivity());
		terminateEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		throwEventEClass.getESuperTypes().add(this.getEvent());
		timerEventDefinitionEClass.getESuperTypes().add(this.getEventDefinition());
		userTaskEClass.getESuperTypes().add(this.getTask());

		// Initialize classes and features; add operations and parameters
		initEClass(activityEClass, Activity.class, "Activity", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getActivity_ActivityRequirement(), this.getActivityRequirement(), this.getActivityRequirement_Activity(), "activityRequirement", null, 0, -1, Activity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getActivity_ActivityResult(), this.getActivityResult(), this.getActivityResult_Activity(), "activityResult", null, 0, -1, Activity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activityDataRequirementEClass, ActivityDataRequirement.class, "ActivityDataRequirement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getActivityDataRequirement_DataInput(), this.getDataInput(), this.getDataInput_Requirement(), "dataInput", null, 0, -1, ActivityDataRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getActivityDataRequirement_InputSet(), this.getInputSet(), null, "inputSet", null, 0, -1, ActivityDataRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activityDataResultEClass, ActivityDataResult.class, "ActivityDataResult", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getActivityDataResult_DataOutput(), this.getDataOutput(), this.getDataOutput_Result(), "dataOutput", null, 0, -1, ActivityDataResult.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getActivityDataResult_OutputSet(), this.getOutputSet(), null, "outputSet", null, 0, -1, ActivityDataResult.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activityRequirementEClass, ActivityRequirement.class, "ActivityRequirement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getActivityRequirement_Activity(), this.getActivity(), this.getActivity_ActivityRequirement(), "activity", null, 0, 1, ActivityRequirement.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(activityResultEClass, ActivityResult.class, "ActivityResult", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getActivityResult_Activity(), this.getActivity(), this.getActivity_ActivityResult(), "activity", null, 0, 1, ActivityResult.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(artifactEClass, Artifact.class, "Artifact", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(assignmentEClass, Assignment.class, "Assignment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(baseElementEClass, BaseElement.class, "BaseElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBaseElement_Any(), ecorePackage.getEFeatureMapEntry(), "any", null, 0, -1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseElement_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseElement_AnyAttribute(), ecorePackage.getEFeatureMapEntry(), "anyAttribute", null, 0, -1, BaseElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(boundaryEventEClass, BoundaryEvent.class, "BoundaryEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(callActivityEClass, CallActivity.class, "CallActivity", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCallActivity_CalledElement(), this.getCallableElement(), null, "calledElement", null, 0, 1, CallActivity.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEAttribute(getCallActivity_CalledElementQName(), theXMLTypePackage.getQName(), "calledElementQName", null, 0, 1, CallActivity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(callableElementEClass, CallableElement.class, "CallableElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCallableElement_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, CallableElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cancelEventDefinitionEClass, CancelEventDefinition.class, "CancelEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(catchEventEClass, CatchEvent.class, "CatchEvent", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCatchEvent_Trigger(), this.getEventDefinition(), null, "trigger", null, 0, -1, CatchEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(choreographyEClass, Choreography.class, "Choreography", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(choreographyReferenceEClass, ChoreographyReference.class, "ChoreographyReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(choreographySubProcessEClass, ChoreographySubProcess.class, "ChoreographySubProcess", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(choreographyTaskEClass, ChoreographyTask.class, "ChoreographyTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(collaborationEClass, Collaboration.class, "Collaboration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCollaboration_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, Collaboration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCollaboration_Pool(), this.getPool(), null, "pool", null, 0, -1, Collaboration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCollaboration_MessageFlow(), this.getMessageFlow(), null, "messageFlow", null, 0, -1, Collaboration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(compensateEventDefinitionEClass, CompensateEventDefinition.class, "CompensateEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(complexGatewayEClass, ComplexGateway.class, "ComplexGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(conditionalEventDefinitionEClass, ConditionalEventDefinition.class, "ConditionalEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(dataAssociationEClass, DataAssociation.class, "DataAssociation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDataAssociation_SourceRef(), this.getBaseElement(), null, "sourceRef", null, 0, 1, DataAssociation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDataAssociation_TargetRef(), this.getBaseElement(), null, "targetRef", null, 0, 1, DataAssociation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataInputEClass, DataInput.class, "DataInput", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDataInput_Requirement(), this.getActivityDataRequirement(), this.getActivityDataRequirement_DataInput(), "requirement", null, 0, 1, DataInput.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataObjectEClass, DataObject.class, "DataObject", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(dataOutputEClass, DataOutput.class, "DataOutput", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDataOutput_Result(), this.getActivityDataResult(), this.getActivityDataResult_DataOutput(), "result", null, 0, 1, DataOutput.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(definitionsEClass, Definitions.class, "Definitions", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDefinitions_TargetNamespace(), theXMLTypePackage.getAnyURI(), "targetNamespace", null, 0, 1, Definitions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDefinitions_Import(), this.getImport(), null, "import", null, 0, -1, Definitions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDefinitions_Extension(), this.getExtension(), null, "extension", null, 0, -1, Definitions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDefinitions_ReusableElement(), this.getReusableElement(), null, "reusableElement", null, 0, -1, Definitions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Definitions(), this.getDefinitions(), null, "definitions", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(documentationEClass, Documentation.class, "Documentation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(endEventEClass, EndEvent.class, "EndEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(errorEClass, com.ibm.bpmn20.Error.class, "Error", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(errorEventDefinitionEClass, ErrorEventDefinition.class, "ErrorEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(escalationEClass, Escalation.class, "Escalation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(escalationEventDefinitionEClass, EscalationEventDefinition.class, "EscalationEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(eventEClass, Event.class, "Event", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(eventBasedGatewayEClass, EventBasedGateway.class, "EventBasedGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(eventDefinitionEClass, EventDefinition.class, "EventDefinition", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(exclusiveGatewayEClass, ExclusiveGateway.class, "ExclusiveGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getExclusiveGateway_Default(), this.getSequenceFlow(), null, "default", null, 0, 1, ExclusiveGateway.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(expressionEClass, Expression.class, "Expression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(extensionEClass, Extension.class, "Extension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExtension_Definition(), theXMLTypePackage.getQName(), "definition", null, 0, 1, Extension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getExtension_MustUnderstand(), theXMLTypePackage.getBoolean(), "mustUnderstand", "false", 0, 1, Extension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(flowElementEClass, FlowElement.class, "FlowElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getFlowElement_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, FlowElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(formalExpressionEClass, FormalExpression.class, "FormalExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(gatewayEClass, Gateway.class, "Gateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(globalChoreographyTaskEClass, GlobalChoreographyTask.class, "GlobalChoreographyTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(globalTaskEClass, GlobalTask.class, "GlobalTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(humanPerformerEClass, HumanPerformer.class, "HumanPerformer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(importEClass, Import.class, "Import", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getImport_ImportType(), theXMLTypePackage.getAnyURI(), "importType", null, 0, 1, Import.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImport_Location(), theXMLTypePackage.getString(), "location", null, 0, 1, Import.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getImport_Namespace(), theXMLTypePackage.getAnyURI(), "namespace", null, 0, 1, Import.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(inclusiveGatewayEClass, InclusiveGateway.class, "InclusiveGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getInclusiveGateway_Default(), this.getSequenceFlow(), null, "default", null, 0, 1, InclusiveGateway.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(inputSetEClass, InputSet.class, "InputSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getInputSet_Inputs(), this.getDataInput(), null, "inputs", null, 0, -1, InputSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(interfaceEClass, Interface.class, "Interface", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(intermediateReceiveEventEClass, IntermediateReceiveEvent.class, "IntermediateReceiveEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(intermediateSendEventEClass, IntermediateSendEvent.class, "IntermediateSendEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(linkEventDefinitionEClass, LinkEventDefinition.class, "LinkEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(loopCharacteristicsEClass, LoopCharacteristics.class, "LoopCharacteristics", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(manualTaskEClass, ManualTask.class, "ManualTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(messageEClass, Message.class, "Message", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getMessage_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, Message.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(messageEventDefinitionEClass, MessageEventDefinition.class, "MessageEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(messageFlowEClass, MessageFlow.class, "MessageFlow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getMessageFlow_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, MessageFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getMessageFlow_SourceRef(), this.getBaseElement(), null, "sourceRef", null, 0, 1, MessageFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getMessageFlow_TargetRef(), this.getBaseElement(), null, "targetRef", null, 0, 1, MessageFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getMessageFlow_MessageRef(), this.getMessage(), null, "messageRef", null, 0, 1, MessageFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(multiInstanceLoopCharacteristicsEClass, MultiInstanceLoopCharacteristics.class, "MultiInstanceLoopCharacteristics", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(operationEClass, Operation.class, "Operation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(outputSetEClass, OutputSet.class, "OutputSet", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getOutputSet_Outputs(), this.getDataOutput(), null, "outputs", null, 0, -1, OutputSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(parallelGatewayEClass, ParallelGateway.class, "ParallelGateway", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(parameterEClass, Parameter.class, "Parameter", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(parameterBindingEClass, ParameterBinding.class, "ParameterBinding", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(participantEClass, Participant.class, "Participant", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(peopleAssignmentEClass, PeopleAssignment.class, "PeopleAssignment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(peopleAssignmentExpressionEClass, PeopleAssignmentExpression.class, "PeopleAssignmentExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(peopleAssignmentLiteralEClass, PeopleAssignmentLiteral.class, "PeopleAssignmentLiteral", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(peopleAssignmentPeopleGroupEClass, PeopleAssignmentPeopleGroup.class, "PeopleAssignmentPeopleGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(peopleGroupEClass, PeopleGroup.class, "PeopleGroup", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(performerEClass, Performer.class, "Performer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(poolEClass, Pool.class, "Pool", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPool_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, Pool.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPool_Process(), this.getProcess(), null, "process", null, 0, 1, Pool.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(potentialOwnerEClass, PotentialOwner.class, "PotentialOwner", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(processEClass, com.ibm.bpmn20.Process.class, "Process", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProcess_ProcessType(), this.getProcessType(), "processType", "none", 0, 1, com.ibm.bpmn20.Process.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProcess_FlowElement(), this.getFlowElement(), null, "flowElement", null, 0, -1, com.ibm.bpmn20.Process.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(renderingEClass, Rendering.class, "Rendering", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(reusableElementEClass, ReusableElement.class, "ReusableElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(rootElementEClass, RootElement.class, "RootElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(sequenceFlowEClass, SequenceFlow.class, "SequenceFlow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSequenceFlow_SourceRef(), this.getFlowElement(), null, "sourceRef", null, 0, 1, SequenceFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSequenceFlow_TargetRef(), this.getFlowElement(), null, "targetRef", null, 0, 1, SequenceFlow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(signalEClass, Signal.class, "Signal", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(signalEventDefinitionEClass, SignalEventDefinition.class, "SignalEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(standardLoopCharacteristicsEClass, StandardLoopCharacteristics.class, "StandardLoopCharacteristics", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(startEventEClass, StartEvent.class, "StartEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(structureDefinitionEClass, StructureDefinition.class, "StructureDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(subProcessEClass, SubProcess.class, "SubProcess", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(taskEClass, Task.class, "Task", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(terminateEventDefinitionEClass, TerminateEventDefinition.class, "TerminateEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(throwEventEClass, ThrowEvent.class, "ThrowEvent", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getThrowEvent_Result(), this.getEventDefinition(), null, "result", null, 0, -1, ThrowEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(timerEventDefinitionEClass, TimerEventDefinition.class, "TimerEventDefinition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(userTaskEClass, UserTask.class, "UserTask", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Initialize enums and add enum literals
		initEEnum(processTypeEEnum, ProcessType.class, "ProcessType");
		addEEnumLiteral(processTypeEEnum, ProcessType.NONE);
		addEEnumLiteral(processTypeEEnum, ProcessType.PRIVATE);
		addEEnumLiteral(processTypeEEnum, ProcessType.PUBLIC);

		// Create resource
		createResource(eNS_URI);

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * @generated
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		addAnnotation
		  (activityEClass,
		   source,
		   new String[] {
			 "name", "tActivity",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getActivity_ActivityRequirement(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "activityRequirement",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getActivity_ActivityResult(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "activityResult",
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
		  (getActivityDataRequirement_DataInput(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "dataInput",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getActivityDataRequirement_InputSet(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "inputSet",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (activityDataResultEClass,
		   source,
		   new String[] {
			 "name", "tActivityDataResult",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getActivityDataResult_DataOutput(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "dataOutput",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getActivityDataResult_OutputSet(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "outputSet",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (activityRequirementEClass,
		   source,
		   new String[] {
			 "name", "tActivityRequirement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (activityResultEClass,
		   source,
		   new String[] {
			 "name", "tActivityResult",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (artifactEClass,
		   source,
		   new String[] {
			 "name", "tArtifact",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (assignmentEClass,
		   source,
		   new String[] {
			 "name", "tAssignment",
			 "kind", "elementOnly"
		   });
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
		  (getCallActivity_CalledElementQName(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "calledElement"
		   });
		addAnnotation
		  (callableElementEClass,
		   source,
		   new String[] {
			 "name", "tCallableElement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getCallableElement_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });
		addAnnotation
		  (cancelEventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tCancelEventDefinition",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (catchEventEClass,
		   source,
		   new String[] {
			 "name", "tCatchEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getCatchEvent_Trigger(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "trigger",
			 "namespace", "##targetNamespace"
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
		  (getCollaboration_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });
		addAnnotation
		  (getCollaboration_Pool(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "pool",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getCollaboration_MessageFlow(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "messageFlow",
			 "namespace", "##targetNamespace"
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
		  (getDataAssociation_SourceRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "sourceRef"
		   });
		addAnnotation
		  (getDataAssociation_TargetRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "targetRef"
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
		  (getDefinitions_TargetNamespace(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "targetNamespace"
		   });
		addAnnotation
		  (getDefinitions_Import(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "import",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDefinitions_Extension(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "extension",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (getDefinitions_ReusableElement(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "reusableElement",
			 "namespace", "##targetNamespace"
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
		  (eventDefinitionEClass,
		   source,
		   new String[] {
			 "name", "tEventDefinition",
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
		  (getExclusiveGateway_Default(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "default"
		   });
		addAnnotation
		  (expressionEClass,
		   source,
		   new String[] {
			 "name", "tExpression",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (extensionEClass,
		   source,
		   new String[] {
			 "name", "tExtension",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getExtension_Definition(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "definition"
		   });
		addAnnotation
		  (getExtension_MustUnderstand(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "mustUnderstand"
		   });
		addAnnotation
		  (flowElementEClass,
		   source,
		   new String[] {
			 "name", "tFlowElement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getFlowElement_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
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
		  (importEClass,
		   source,
		   new String[] {
			 "name", "tImport",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getImport_ImportType(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "importType"
		   });
		addAnnotation
		  (getImport_Location(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "location"
		   });
		addAnnotation
		  (getImport_Namespace(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "namespace"
		   });
		addAnnotation
		  (inclusiveGatewayEClass,
		   source,
		   new String[] {
			 "name", "tInclusiveGateway",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getInclusiveGateway_Default(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "default"
		   });
		addAnnotation
		  (inputSetEClass,
		   source,
		   new String[] {
			 "name", "tInputSet",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getInputSet_Inputs(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "inputs"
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
		  (loopCharacteristicsEClass,
		   source,
		   new String[] {
			 "name", "tLoopCharacteristics",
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
		  (getMessage_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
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
		  (getMessageFlow_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });
		addAnnotation
		  (getMessageFlow_SourceRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "sourceRef"
		   });
		addAnnotation
		  (getMessageFlow_TargetRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "targetRef"
		   });
		addAnnotation
		  (getMessageFlow_MessageRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "messageRef"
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
		  (getOutputSet_Outputs(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "outputs"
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
		  (getPool_Name(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });
		addAnnotation
		  (getPool_Process(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "process"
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
		  (getProcess_ProcessType(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "processType"
		   });
		addAnnotation
		  (getProcess_FlowElement(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "flowElement",
			 "namespace", "##targetNamespace"
		   });
		addAnnotation
		  (renderingEClass,
		   source,
		   new String[] {
			 "name", "tRendering",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (reusableElementEClass,
		   source,
		   new String[] {
			 "name", "tReusableElement",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (rootElementEClass,
		   source,
		   new String[] {
			 "name", "tRootElement",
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
		  (getSequenceFlow_SourceRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "sourceRef"
		   });
		addAnnotation
		  (getSequenceFlow_TargetRef(),
		   source,
		   new String[] {
			 "kind", "attribute",
			 "name", "targetRef"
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
		  (throwEventEClass,
		   source,
		   new String[] {
			 "name", "tThrowEvent",
			 "kind", "elementOnly"
		   });
		addAnnotation
		  (getThrowEvent_Result(),
		   source,
		   new String[] {
			 "kind", "element",
			 "name", "result",
			 "namespace", "##targetNamespace"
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

} //Bpmn20PackageImpl
