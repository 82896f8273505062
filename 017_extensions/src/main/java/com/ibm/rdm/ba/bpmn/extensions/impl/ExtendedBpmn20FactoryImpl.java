/*
 * Replaces the generated BPMN 2.0 factory with one that hands out proxies instead of bare model
 * objects. Each overridden create method lets the superclass build the plain instance and then
 * wraps it. Most types go through createProxy and ElementProxyUtil. Definitions and DocumentRoot
 * go through DocumentProxyUtil, so they come back as Document proxies. Before any proxy is built,
 * configurePackages wraps the package's feature setting delegates in SettingDelegateWrapper, once
 * per class loader, guarded by a static flag that all instances share. Both paths pass
 * ElementAPIHandler.INSTANCE, so all proxies made here share one handler.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.BoundaryEvent;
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
import com.ibm.bpmn20.FormalExpression;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.GlobalChoreographyTask;
import com.ibm.bpmn20.GlobalTask;
import com.ibm.bpmn20.HumanPerformer;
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
import com.ibm.bpmn20.impl.Bpmn20FactoryImpl;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.proxy.DocumentProxyUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.emf.base.proxy.SettingDelegateWrapper;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public class ExtendedBpmn20FactoryImpl extends Bpmn20FactoryImpl {

	/**
	 * Static, so wrapping done through one factory instance counts for every other instance as
	 * well. The delegates it guards live on the package singletons, which are shared the same way.
	 * It starts false and is set true only at the very end of configurePackages.
	 */
	private static boolean configured = false;
	
	// Wraps the setting delegates of all BPMN 2.0 features, plus a few notation and base features, once.
	@SuppressWarnings("restriction")
	private void configurePackages()
	{
		// After the first complete run, each create call pays only this check before its proxy is
		// built.
		if (configured)
		    return;

		// Bpmn20Package.eINSTANCE is the package singleton, so this pass changes feature metadata
		// shared by every user of the package, not only the objects this factory makes.
		for (EClassifier eClassifier : Bpmn20Package.eINSTANCE.getEClassifiers())
	    {
			// Only EClass classifiers carry structural features; data types and enums in the
			// package fall through without any change.
			if (eClassifier instanceof EClass)
			{
				// getEStructuralFeatures lists only the features a class declares itself, so an
				// inherited feature is wrapped when its declaring class is visited. Features
				// declared in other packages are not reached by this loop, and the three below are
				// wrapped explicitly.
				for (EStructuralFeature feature : ((EClass)eClassifier).getEStructuralFeatures())
				{
					EStructuralFeature.Internal.SettingDelegate delegate = ((EStructuralFeature.Internal)feature).getSettingDelegate();
					// The instanceof test makes the step idempotent: a feature that already has a
					// wrapper is left alone, so wrappers never nest, even if the loop runs again
					// after a first pass that did not finish.
					if (!(delegate instanceof SettingDelegateWrapper))
							((EStructuralFeature.Internal)feature).setSettingDelegate(new SettingDelegateWrapper(delegate));
				}
			}
	    }
		// View.diagram and View.element come from the GMF notation package, and
		// DocumentRoot.annotation comes from the base package. Each one gets the same
		// already-wrapped check as the features in the loop.
		EStructuralFeature.Internal.SettingDelegate delegate = ((EStructuralFeature.Internal)NotationPackage.eINSTANCE.getView_Diagram()).getSettingDelegate();
		if (!(delegate instanceof SettingDelegateWrapper))
				((EStructuralFeature.Internal)NotationPackage.eINSTANCE.getView_Diagram()).setSettingDelegate(new SettingDelegateWrapper(delegate));
		delegate = ((EStructuralFeature.Internal)NotationPackage.eINSTANCE.getView_Element()).getSettingDelegate();
		if (!(delegate instanceof SettingDelegateWrapper))
			((EStructuralFeature.Internal)NotationPackage.eINSTANCE.getView_Element()).setSettingDelegate(new SettingDelegateWrapper(delegate));
		delegate = ((EStructuralFeature.Internal)BasePackage.eINSTANCE.getDocumentRoot_Annotation()).getSettingDelegate();
		if (!(delegate instanceof SettingDelegateWrapper))
			((EStructuralFeature.Internal)BasePackage.eINSTANCE.getDocumentRoot_Annotation()).setSettingDelegate(new SettingDelegateWrapper(delegate));
		
		// Set only after every feature above is wrapped. If an exception escapes earlier, the flag
		// stays false and the next create call runs the whole pass again, skipping the features it
		// already wrapped.
		configured = true;
	}

	/**
	 * Wrapping must happen before the proxy is built, so any feature access made while creating
	 * the proxy already goes through the wrapped delegates. The proxy is returned as T, which relies
	 * on the proxy implementing the delegate's interfaces. The final true argument is passed
	 * through to ElementProxyUtil as it stands.
	 */
	private <T extends EObject> T createProxy(T delegate) {
		configurePackages();
		
		return ElementProxyUtil.INSTANCE.getElementProxy(
				delegate,
				ElementAPIHandler.INSTANCE,
				true);
	}

	/**
	 * Like each override that follows, this lets the generated superclass build and initialise the
	 * plain object, then returns whatever createProxy yields for it instead of the bare instance.
	 */
	@Override
	public BoundaryEvent createBoundaryEvent() {
		return createProxy(super.createBoundaryEvent());
	}
	
	@Override
	public CallActivity createCallActivity() {
		return createProxy(super.createCallActivity());
	}

	@Override
	public CancelEventDefinition createCancelEventDefinition() {
		return createProxy(super.createCancelEventDefinition());
	}

	@Override
	public Choreography createChoreography() {
		return createProxy(super.createChoreography());
	}

	@Override
	public ChoreographyReference createChoreographyReference() {
		return createProxy(super.createChoreographyReference());
	}

	@Override
	public ChoreographySubProcess createChoreographySubProcess() {
		return createProxy(super.createChoreographySubProcess());
	}

	@Override
	public ChoreographyTask createChoreographyTask() {
		return createProxy(super.createChoreographyTask());
	}

	@Override
	public Collaboration createCollaboration() {
		return createProxy(super.createCollaboration());
	}

	@Override
	public CompensateEventDefinition createCompensateEventDefinition() {
		return createProxy(super.createCompensateEventDefinition());
	}

	@Override
	public ComplexGateway createComplexGateway() {
		return createProxy(super.createComplexGateway());
	}

	@Override
	public ConditionalEventDefinition createConditionalEventDefinition() {
		return createProxy(super.createConditionalEventDefinition());
	}

	@Override
	public DataAssociation createDataAssociation() {
		return createProxy(super.createDataAssociation());
	}

	@Override
	public DataInput createDataInput() {
		return createProxy(super.createDataInput());
	}

	@Override
	public DataObject createDataObject() {
		return createProxy(super.createDataObject());
	}

	@Override
	public DataOutput createDataOutput() {
		return createProxy(super.createDataOutput());
	}

	/**
	 * Definitions takes the document-proxy path rather than the element-proxy path used by the
	 * ordinary element types above and below.
	 */
	@Override
	public Definitions createDefinitions() {
		// Called here directly because this path does not go through createProxy but still needs
		// the delegates wrapped before the proxy is built.
		configurePackages();
		// The result is cast to Document first; the second cast to Definitions then requires the
		// proxy to implement both interfaces, otherwise a ClassCastException is thrown and nothing
		// is returned.
		Document doc = (Document)DocumentProxyUtil.INSTANCE.getElementProxy(
				super.createDefinitions(),
				ElementAPIHandler.INSTANCE,
				true);
		return (Definitions)doc;
	}

	@Override
	public Documentation createDocumentation() {
		return createProxy(super.createDocumentation());
	}

	@Override
	public DocumentRoot createDocumentRoot() {
		// Same document-proxy path as createDefinitions, with the same configure-first order and
		// the same two casts, here ending in DocumentRoot instead.
		configurePackages();
		Document doc = (Document)DocumentProxyUtil.INSTANCE.getElementProxy(
				super.createDocumentRoot(),
				ElementAPIHandler.INSTANCE,
				true);
		return (DocumentRoot)doc;
	}

	@Override
	public EndEvent createEndEvent() {
		return createProxy(super.createEndEvent());
	}

	@Override
	public ErrorEventDefinition createErrorEventDefinition() {
		return createProxy(super.createErrorEventDefinition());
	}

	@Override
	public EscalationEventDefinition createEscalationEventDefinition() {
		return createProxy(super.createEscalationEventDefinition());
	}

	@Override
	public Event createEvent() {
		return createProxy(super.createEvent());
	}

	@Override
	public EventBasedGateway createEventBasedGateway() {
		return createProxy(super.createEventBasedGateway());
	}

	@Override
	public ExclusiveGateway createExclusiveGateway() {
		return createProxy(super.createExclusiveGateway());
	}

	@Override
	public Expression createExpression() {
		return createProxy(super.createExpression());
	}

	@Override
	public FormalExpression createFormalExpression() {
		return createProxy(super.createFormalExpression());
	}

	@Override
	public Gateway createGateway() {
		return createProxy(super.createGateway());
	}

	@Override
	public GlobalChoreographyTask createGlobalChoreographyTask() {
		return createProxy(super.createGlobalChoreographyTask());
	}

	@Override
	public GlobalTask createGlobalTask() {
		return createProxy(super.createGlobalTask());
	}

	@Override
	public HumanPerformer createHumanPerformer() {
		return createProxy(super.createHumanPerformer());
	}

	@Override
	public InclusiveGateway createInclusiveGateway() {
		return createProxy(super.createInclusiveGateway());
	}

	@Override
	public InputSet createInputSet() {
		return createProxy(super.createInputSet());
	}

	@Override
	public IntermediateReceiveEvent createIntermediateReceiveEvent() {
		return createProxy(super.createIntermediateReceiveEvent());
	}

	@Override
	public IntermediateSendEvent createIntermediateSendEvent() {
		return createProxy(super.createIntermediateSendEvent());
	}

	@Override
	public LinkEventDefinition createLinkEventDefinition() {
		return createProxy(super.createLinkEventDefinition());
	}

	@Override
	public ManualTask createManualTask() {
		return createProxy(super.createManualTask());
	}

	@Override
	public Message createMessage() {
		return createProxy(super.createMessage());
	}

	@Override
	public MessageEventDefinition createMessageEventDefinition() {
		return createProxy(super.createMessageEventDefinition());
	}

	@Override
	public MessageFlow createMessageFlow() {
		return createProxy(super.createMessageFlow());
	}

	@Override
	public MultiInstanceLoopCharacteristics createMultiInstanceLoopCharacteristics() {
		return createProxy(super.createMultiInstanceLoopCharacteristics());
	}

	@Override
	public OutputSet createOutputSet() {
		return createProxy(super.createOutputSet());
	}

	@Override
	public ParallelGateway createParallelGateway() {
		return createProxy(super.createParallelGateway());
	}

	@Override
	public Parameter createParameter() {
		return createProxy(super.createParameter());
	}

	@Override
	public ParameterBinding createParameterBinding() {
		return createProxy(super.createParameterBinding());
	}

	@Override
	public Participant createParticipant() {
		return createProxy(super.createParticipant());
	}

	@Override
	public PeopleAssignment createPeopleAssignment() {
		return createProxy(super.createPeopleAssignment());
	}

	@Override
	public PeopleAssignmentExpression createPeopleAssignmentExpression() {
		return createProxy(super.createPeopleAssignmentExpression());
	}

	@Override
	public PeopleAssignmentLiteral createPeopleAssignmentLiteral() {
		return createProxy(super.createPeopleAssignmentLiteral());
	}

	@Override
	public PeopleAssignmentPeopleGroup createPeopleAssignmentPeopleGroup() {
		return createProxy(super.createPeopleAssignmentPeopleGroup());
	}

	@Override
	public PeopleGroup createPeopleGroup() {
		return createProxy(super.createPeopleGroup());
	}

	@Override
	public Performer createPerformer() {
		return createProxy(super.createPerformer());
	}

	@Override
	public Pool createPool() {
		return createProxy(super.createPool());
	}

	@Override
	public PotentialOwner createPotentialOwner() {
		return createProxy(super.createPotentialOwner());
	}

	/**
	 * The fully qualified name keeps this BPMN Process distinct from java.lang.Process, which
	 * every Java file sees without an import.
	 */
	@Override
	public com.ibm.bpmn20.Process createProcess() {
		return createProxy(super.createProcess());
	}

	@Override
	public Rendering createRendering() {
		return createProxy(super.createRendering());
	}

	@Override
	public SequenceFlow createSequenceFlow() {
		return createProxy(super.createSequenceFlow());
	}

	@Override
	public SignalEventDefinition createSignalEventDefinition() {
		return createProxy(super.createSignalEventDefinition());
	}

	@Override
	public StandardLoopCharacteristics createStandardLoopCharacteristics() {
		return createProxy(super.createStandardLoopCharacteristics());
	}

	@Override
	public StartEvent createStartEvent() {
		return createProxy(super.createStartEvent());
	}

	@Override
	public StructureDefinition createStructureDefinition() {
		return createProxy(super.createStructureDefinition());
	}

	@Override
	public SubProcess createSubProcess() {
		return createProxy(super.createSubProcess());
	}

	@Override
	public Task createTask() {
		return createProxy(super.createTask());
	}

	@Override
	public TerminateEventDefinition createTerminateEventDefinition() {
		return createProxy(super.createTerminateEventDefinition());
	}

	@Override
	public TimerEventDefinition createTimerEventDefinition() {
		return createProxy(super.createTimerEventDefinition());
	}

	@Override
	public UserTask createUserTask() {
		return createProxy(super.createUserTask());
	}

	/**
	 * The remaining overrides follow the same createProxy path, so whichever create call comes
	 * first in the process, of any type, is the one that does the one-time delegate wrapping.
	 */
	@Override
	public ActivityDataRequirement createActivityDataRequirement() {
		return createProxy(super.createActivityDataRequirement());
	}

	@Override
	public ActivityDataResult createActivityDataResult() {
		return createProxy(super.createActivityDataResult());
	}

	/**
	 * Fully qualified so it is not confused with java.lang.Error, which every Java file sees
	 * without an import.
	 */
	@Override
	public com.ibm.bpmn20.Error createError() {
		return createProxy(super.createError());
	}

	@Override
	public Escalation createEscalation() {
		return createProxy(super.createEscalation());
	}

	@Override
	public Interface createInterface() {
		return createProxy(super.createInterface());
	}

	@Override
	public Operation createOperation() {
		return createProxy(super.createOperation());
	}

	@Override
	public Signal createSignal() {
		return createProxy(super.createSignal());
	}

}
