/*
 * Builds the command that finishes a connection drag on a process diagram. It turns the generic
 * request into a sequence flow, message flow, data association or view-only association.
 * getConnectionCompleteCommand asks FlowObjectConnectionRules for the connection type and clones
 * the request through getNewCreateConnectionRequest with a factory for that type. It then chains
 * semantic configuration commands ahead of a CreateConnectionViewCommand built with
 * getViewFactory, and a sequence flow may also become the default flow of its source gateway.
 * Whenever no type, no start command, no cloned request or no configure command results, the
 * superclass decides.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Activity;
import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataInput;
import com.ibm.bpmn20.DataObject;
import com.ibm.bpmn20.DataOutput;
import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.commands.SetDefaultFlowCommand;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TextAnnotationEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.process.ui.util.FlowObjectConnectionRules;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateConnectionViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.ConnectionCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class ConnectingObjectCreationGraphicalNodeEditPolicy extends ConnectionCreationGraphicalNodeEditPolicy {
  
  public static final String CONNECTING_OBJECT_CONTAINER = "connectionObjectContainer"; //$NON-NLS-1$

  /**
   * Resolves both ends to their semantic elements and lets FlowObjectConnectionRules pick the
   * type. Every branch below works on the cloned request. The original request is touched only at
   * the end, when the new element is recorded in its extended data.
   */
  @Override
  protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
    Command startCommand = request.getStartCommand();
    IGraphicalEditPart sourceEditPart = (IGraphicalEditPart) request.getSourceEditPart();
    IGraphicalEditPart targetEditPart = (IGraphicalEditPart) request.getTargetEditPart();
    Object sourceEObj = sourceEditPart.resolveSemanticElement(); 
    Object targetEObj = targetEditPart.resolveSemanticElement();
    
    Object newConnectionType = FlowObjectConnectionRules.getTypeForConnection(sourceEditPart, targetEditPart);

    // A null type means the rules define no process connection between these two elements, so the
    // generic superclass behaviour applies unchanged.
    if (newConnectionType == null) {
      return super.getConnectionCompleteCommand(request);
    }
    
    // Returns null for any type other than the three BPMN connection classes and the string
    // "Association", which also sends control to the superclass call at the end.
    CreateConnectionRequest newConnectionRequest = getNewCreateConnectionRequest(newConnectionType, request);
      
    if (startCommand  != null && newConnectionRequest != null) {
        Command configureCommand = null;
        Map<Object,Object>options = new HashMap<Object, Object>();
        // Options start as a copy of the cloned request's extended data. The feature values added
        // per type below then reach the configure command without altering either request.
        options.putAll(newConnectionRequest.getExtendedData());
            
        // The NullCreationFactory set for associations reports a null object type. Such a
        // connection gets only a notation view in the diagram and no semantic element, so it
        // returns here without any configure step.
        if(newConnectionRequest.getNewObjectType() == null){
          String viewType = (String)newConnectionRequest.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
          if("Association".equals(viewType)){
            IGraphicalEditPart host = (IGraphicalEditPart)getHost();
            TransactionalEditingDomainImpl editingDomain = host.getEditingDomain();
            View containerView = (View)host.getNotationView().getDiagram();     
            IUndoableOperation command =   new CreateConnectionViewCommand(editingDomain, newConnectionRequest, 
                containerView, getViewFactory(), 
                "Association", //$NON-NLS-1$
                host.getDiagramPreferencesHint());
            return new RDCommandProxy(command);
          }
        }
            
        // For a sequence flow, the new element carries its source and target refs and is added to
        // the flow elements of the process associated with the source element.
        if (newConnectionRequest.getNewObjectType() == Bpmn20Package.Literals.SEQUENCE_FLOW) {
            options.put(Bpmn20Package.Literals.SEQUENCE_FLOW__SOURCE_REF, sourceEObj);
            options.put(Bpmn20Package.Literals.SEQUENCE_FLOW__TARGET_REF, targetEObj);
            // This is built before the configure command but chained after it, so the gateway
            // default is set once the flow has been configured. GEF's CreateRequest creates the
            // new object once and returns the same instance from getNewObject, so both commands
            // refer to one element.
            Command modifyGateWayCmd = modifyCmdForGatewaysAsSourceOfSeqFlows(newConnectionRequest,options);
            configureCommand = new RDCommandProxy(new ConfigureElementCommand(
                    ((IGraphicalEditPart) getHost()).getEditingDomain(),
                    (EObject) newConnectionRequest.getNewObject(),
                    Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT,
                    ProcessSemanticUtil.getAssociatedProcess((BaseElement)sourceEObj),
                    options));
            if(modifyGateWayCmd != null){
              configureCommand = configureCommand.chain(modifyGateWayCmd);
            }
        }
            
        // A message flow follows the same pattern, but the element goes into the message flows of
        // the collaboration associated with the source, and no gateway handling applies.
        if (newConnectionRequest.getNewObjectType() == Bpmn20Package.Literals.MESSAGE_FLOW) {
            options.put(Bpmn20Package.Literals.MESSAGE_FLOW__SOURCE_REF, sourceEObj);
            options.put(Bpmn20Package.Literals.MESSAGE_FLOW__TARGET_REF, targetEObj);
            configureCommand = new RDCommandProxy(new ConfigureElementCommand(
                    ((IGraphicalEditPart) getHost()).getEditingDomain(),
                    (EObject) newConnectionRequest.getNewObject(),
                    Bpmn20Package.Literals.COLLABORATION__MESSAGE_FLOW,
                    ProcessSemanticUtil.getAssociatedCollaboration((BaseElement)sourceEObj),
                    options));
        }
            
        // For a data association, an Activity end gets a fresh DataOutput (source side) or
        // DataInput (target side) registered by getActivityDataCommand, and the association points
        // at that port. A DataObject end is referenced directly.
        if (newConnectionRequest.getNewObjectType() == Bpmn20Package.Literals.DATA_ASSOCIATION) {
            DataInput dataInput = null;
            DataOutput dataOutput = null;
            if (sourceEObj instanceof Activity) {
                dataOutput = Bpmn20Factory.eINSTANCE.createDataOutput();
                // The third argument is 1 for the source side and 2 for the target side.
                // DataAssociationEditPolicy passes the same values, with -1 as the last argument,
                // when the association is deleted.
                Command cmd = BPMNElementItemSemanticEditPolicy.getActivityDataCommand(
                        ((IGraphicalEditPart) getHost()).getEditingDomain(),
                        (Activity) sourceEObj,
                        1,
                        dataOutput,
                        1);
                
                if (configureCommand == null) {
                    configureCommand = cmd;
                } else {
                    configureCommand = configureCommand.chain(cmd);
                }
                
                options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__SOURCE_REF, dataOutput);
            } else if (sourceEObj instanceof DataObject) {
                options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__SOURCE_REF, sourceEObj);
            }
                
            if (targetEObj instanceof Activity) {
                dataInput = Bpmn20Factory.eINSTANCE.createDataInput();
                Command cmd = BPMNElementItemSemanticEditPolicy.getActivityDataCommand(
                        ((IGraphicalEditPart) getHost()).getEditingDomain(),
                        (Activity) targetEObj,
                        2,
                        dataInput,
                        1);

                // When both ends are activities, the DataInput command is chained after the
                // DataOutput command.
                if (configureCommand == null) {
                    configureCommand = cmd;
                } else {
                    configureCommand = configureCommand.chain(cmd);
                }
                    
                options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__TARGET_REF, dataInput);
            } else if (targetEObj instanceof DataObject) {
                options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__TARGET_REF, targetEObj);
            }
                
            // The association itself is added to the process only when an Activity end produced a
            // command. For example, DataObject to DataObject leaves configureCommand null, so
            // control falls to the superclass. Activity to DataObject chains the DataOutput
            // command and then this configure command.
            if ((sourceEObj instanceof Activity || targetEObj instanceof Activity) && configureCommand != null) {
                configureCommand = configureCommand.chain(new RDCommandProxy(new ConfigureElementCommand(
                        ((IGraphicalEditPart) getHost()).getEditingDomain(),
                        (EObject) newConnectionRequest.getNewObject(),
                        Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT,
                        ProcessSemanticUtil.getAssociatedProcess((BaseElement)sourceEObj),
                        options)));
            }
        }
        
        // Every semantic path ends here, and the view is created in the diagram rather than in the
        // host's own container. The semantic hint is whatever VIEW__TYPE the original request
        // carried, which may be null.
        if (configureCommand != null) {
            String semanticHint = (String) newConnectionRequest.getExtendedData().get(
                    NotationPackage.Literals.VIEW__TYPE);
            
            IGraphicalEditPart host = (IGraphicalEditPart)getHost();
            TransactionalEditingDomainImpl editingDomain = host.getEditingDomain();
            View containerView  = (View)host.getNotationView().getDiagram();
            
            IUndoableOperation command = 
                new CreateConnectionViewCommand(editingDomain, newConnectionRequest, 
                    containerView, getViewFactory(), 
                    semanticHint,
                    host.getDiagramPreferencesHint());
            
            // Exposes the new semantic element to whoever holds the original request, since that
            // request is not the one passed to the view command.
            request.getExtendedData().put("New View", newConnectionRequest.getNewObject()); //$NON-NLS-1$

            Command cmd = new RDCommandProxy(command);
            // Semantic configuration runs first and view creation second; the chained compound
            // command undoes them in reverse order.
            return configureCommand.chain(cmd);
        }
    }
    
    // Reached when there was no start command, no cloned request, or no configure command, for
    // example DataObject to DataObject.
    return super.getConnectionCompleteCommand(request);
  }
  
  /**
   * This method will create a new CreateConnectionRequest from the original request. 
   */
  private CreateConnectionRequest getNewCreateConnectionRequest(Object newConnectionType,
      CreateConnectionRequest request) {
    CreateConnectionRequest newConnectionRequest = null;
    
    // Connection types are compared by identity with the package literals; any other value leaves
    // the result null.
    if (newConnectionType == Bpmn20Package.Literals.SEQUENCE_FLOW) {
      newConnectionRequest = new CreateConnectionRequest();
      newConnectionRequest.setFactory(new EMFCreationFactory(Bpmn20Package.Literals.SEQUENCE_FLOW));
    } else if (newConnectionType == Bpmn20Package.Literals.MESSAGE_FLOW) {
      newConnectionRequest = new CreateConnectionRequest();
      newConnectionRequest.setFactory(new EMFCreationFactory(Bpmn20Package.Literals.MESSAGE_FLOW));
    } else if (newConnectionType == Bpmn20Package.Literals.DATA_ASSOCIATION) {
      newConnectionRequest = new CreateConnectionRequest();
      newConnectionRequest.setFactory(new EMFCreationFactory(Bpmn20Package.Literals.DATA_ASSOCIATION));
    }else if("Association".equals(newConnectionType)){
      newConnectionRequest = new CreateConnectionRequest();
      newConnectionRequest.setFactory(new NullCreationFactory());
      newConnectionRequest.getExtendedData().put(NotationPackage.Literals.VIEW__TYPE, "Association");
    }
    
    if ( newConnectionRequest != null){
      // This copy runs after the type-specific setup, so a VIEW__TYPE entry in the original
      // request replaces the "Association" hint put above.
      newConnectionRequest.getExtendedData().putAll(request.getExtendedData());
      // Location, size, ends, start command and request type are carried over, so the configure
      // and view commands see the same drag as the user's request.
      newConnectionRequest.setLocation(request.getLocation());
      newConnectionRequest.setSize(request.getSize());
      newConnectionRequest.setSourceEditPart(request.getSourceEditPart());
      newConnectionRequest.setTargetEditPart(request.getTargetEditPart());
      newConnectionRequest.setStartCommand(request.getStartCommand());
      newConnectionRequest.setType(request.getType());
    }
    
    return newConnectionRequest;
  }
  
  /**
   * Gets the view factory used during connection creation.
   */
  protected ViewFactory getViewFactory()  {
    // Both CreateConnectionViewCommand paths in getConnectionCompleteCommand obtain their factory
    // here, and subclasses can override it to supply another.
    return CompositeViewFactory.INSTANCE;
  }
  
  /**
   * If the source of the sequence flow is an Exclusive or Inclusive gateway
   * whose default flow is null, the default flow of the gateway is set
   * to this very sequence flow.
   */
  private Command modifyCmdForGatewaysAsSourceOfSeqFlows(final CreateConnectionRequest request, Map<Object,Object>options) {
    // The default check runs when the command is built, not when it executes. For example, the
    // first sequence flow drawn from an exclusive gateway with no default becomes its default.
    // Once that command has executed, a second flow from the same gateway gets no such command.
    final BaseElement source = (BaseElement) ((IGraphicalEditPart) request.getSourceEditPart()).resolveSemanticElement();
    if ((source instanceof ExclusiveGateway && ((ExclusiveGateway)source).getDefault() == null) ||
        (source instanceof InclusiveGateway && ((InclusiveGateway)source).getDefault() == null)) {
      return new RDCommandProxy(new SetDefaultFlowCommand(
                                      ((IGraphicalEditPart) getHost()).getEditingDomain(),
                                      (SequenceFlow)request.getNewObject(),
                                      (Gateway)source));
    }
    // Null tells the caller to leave the configure command unchained.
    return null;
  }
  
  /**
   * A <code>NullCreationFactory</code> instance can be used to explicitly notify a source node 
   * that the type of the new object to be created should be ignored. 
   * This is done by setting the request's creation factory to a 
   * <code>NullCreationFactory</code> instance.
   * @see CreateConnectionRequest#getNewObjectType()
   */
  static class NullCreationFactory implements CreationFactory {
      /** A shared <code>NullCreationFactory</code> instance. */ 
      static final CreationFactory INSTANCE = new NullCreationFactory();
      
      /** This will return a null newObject upon request for a new element. */ 
      public Object getNewObject() {
          return null;
      }

      /** This will return a null object type. */ 
      public Object getObjectType() {
          return null;
      }

  }
  
  /**
   * Completes only when canStartConnection allows it and at least one end is a text annotation.
   * For example, a task-to-task request returns false here.
   */
  protected boolean canCompleteConnection(CreateConnectionRequest request) {
    if(canStartConnection(request)){
      if(request.getSourceEditPart() instanceof TextAnnotationEditPart || request.getTargetEditPart() instanceof TextAnnotationEditPart){
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void showSourceFeedback(Request request) {    
    // A drag that starts and ends on the same lane shows no source feedback; every other case uses
    // the superclass feedback.
    if (getHost() instanceof LaneEditPart && request instanceof CreateConnectionRequest) {
      CreateConnectionRequest ccRequest = (CreateConnectionRequest) request;
      if (getHost().equals(ccRequest.getSourceEditPart()) && getHost().equals(ccRequest.getTargetEditPart())) {
        return;
      }
    }
    super.showSourceFeedback(request);
  }
}
