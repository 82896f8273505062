/*
 * Builds the GEF commands that edit the semantic BPMN model behind diagram parts when a connection
 * is reconnected or an element is deleted. Reconnecting a data association at an activity also
 * chains commands that destroy the data element on the old activity and register it with the new
 * activity's first data result or requirement and its output or input set. Deletion runs
 * child-node destruction, then the element's own destroy, then any extra elements from an
 * overridable hook. All of these steps share one list of QName-style references kept in the
 * request's extended data. A final command, added only by the outermost deletion request, clears
 * those references after every destroy step has run.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.Activity;
import com.ibm.bpmn20.ActivityDataRequirement;
import com.ibm.bpmn20.ActivityDataResult;
import com.ibm.bpmn20.ActivityRequirement;
import com.ibm.bpmn20.ActivityResult;
import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.DataAssociation;
import com.ibm.bpmn20.InputSet;
import com.ibm.bpmn20.OutputSet;
import com.ibm.bpmn20.util.InternalBpmnUtil;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.DestroyElementCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;
import com.ibm.rdm.ba.infra.ui.requests.ReorientRelationshipRequest;
import com.ibm.rdm.ba.infra.ui.resources.CrossReferenceAdapter;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.process.ui.diagram.edit.commands.ConnectingObjectReorientCommand;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseSemanticEditPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class BPMNElementItemSemanticEditPolicy extends BaseSemanticEditPolicy {
	
	@Override
	protected Command getReorientRelationshipCommand(ReorientRelationshipRequest req) {
			// Only these three connection kinds get the semantic reorient command; any other
			// relationship falls through to the inherited behaviour.
			if (req.getRelationship().eClass() == Bpmn20Package.Literals.SEQUENCE_FLOW ||
					req.getRelationship().eClass() == Bpmn20Package.Literals.MESSAGE_FLOW ||
					req.getRelationship().eClass() == Bpmn20Package.Literals.DATA_ASSOCIATION) {
				Command cmd = new RDCommandProxy(new ConnectingObjectReorientCommand(req));
				// A reorient command that cannot execute is returned as is, without the data
				// changes, so the caller gets a non-executable command rather than the
				// superclass's.
				if (cmd != null && cmd.canExecute()) {
					if (req.getRelationship() instanceof DataAssociation) {
						DataAssociation dataAssociation = (DataAssociation) req.getRelationship();
						EObject oldEnd = req.getOldRelationshipEnd();
						EObject newEnd = req.getNewRelationshipEnd();
						int direction = req.getDirection();
						// direction 1 means the source end is being reoriented
						if (oldEnd != null && oldEnd instanceof Activity) {
							int dataActionType = DATA_ACTION_TYPE_DESTROY;
							cmd = cmd.chain(getActivityDataCommand(((IGraphicalEditPart)getHost()).getEditingDomain(), null, direction, ((1 == direction) ? 
											dataAssociation.getSourceRef() : dataAssociation.getTargetRef()), dataActionType));
						}
						// On the new activity the same element is wired into its first data result
						// (source end) or first data requirement (target end). The association is
						// then added to the flow elements of the process that holds the new end,
						// and the options map keeps its current source and target refs.
						if (newEnd != null && newEnd instanceof Activity) {
							int dataActionType = DATA_ACTION_TYPE_CREATE;
							cmd = cmd.chain(getActivityDataCommand(((IGraphicalEditPart)getHost()).getEditingDomain(), newEnd, direction, ((1 == direction) ? 														
											dataAssociation.getSourceRef() : dataAssociation.getTargetRef()), dataActionType));
							
							Map<Object, Object> options = new HashMap<Object, Object>();
							options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__SOURCE_REF, dataAssociation.getSourceRef());
							options.put(Bpmn20Package.Literals.DATA_ASSOCIATION__TARGET_REF, dataAssociation.getTargetRef());
							
							if (newEnd instanceof BaseElement) {
								cmd = cmd.chain(new RDCommandProxy(new ConfigureElementCommand(
										((IGraphicalEditPart)getHost()).getEditingDomain(), dataAssociation, Bpmn20Package.Literals.PROCESS__FLOW_ELEMENT, 
										ProcessSemanticUtil.getAssociatedProcess((BaseElement) newEnd), options)));
							}
						}
					}
				} 
				return cmd;
			}
			return super.getReorientRelationshipCommand(req);
	}	
	
	/**
	 * Destroy step that separates the element's plain references from QName-style ones. Plain
	 * references are removed at once, while QName-style ones are only recorded in the shared list
	 * for UnsetQNamedEReferencesCommand to clear later.
	 */
	private static class DestroyBPMNElementCommand extends DestroyElementCommand{

		private List<QNamedEReference> qNamedERefs;
		
		@SuppressWarnings("unchecked")
		public DestroyBPMNElementCommand(DestroyElementRequest request) {
			super(request);
			// The shared list must already be in the request's extended data under the
			// QNamedEReference class key. getDestroyElementCommand puts it there before building
			// this command, so build it only through that path.
			qNamedERefs =  (List<QNamedEReference>)request.getExtendedData().get(QNamedEReference.class);
			assert(qNamedERefs != null);
		}
		
		/**
		 * Responsible for unsetting all reference values to be destroyed
		 * 
		 * @param destructee
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void tearDownOutgoingReferences(EObject destructee){
			// QName-style references are the keys InternalBpmnUtil reports for the element's
			// class, and this set decides which set references are deferred.
			Set<EReference> eQRefs = new HashSet<EReference>((Collection) InternalBpmnUtil.getQNamedReferences(destructee.eClass()).keySet());
			EReference eRef;
			for (Iterator<EReference> iterator = destructee.eClass().getEAllReferences().iterator(); iterator.hasNext();) {
				eRef =  iterator.next();
				// Skips read-only and derived features, containment and container links, and
				// bidirectional references, so only one-way, changeable cross-references are
				// handled here.
				if(!eRef.isChangeable() || eRef.isDerived() ||
					 eRef.isContainer() || eRef.isContainment() || 
					 eRef.getEOpposite() != null){
					continue;
				}
				if(destructee.eIsSet(eRef)){
					if(!eQRefs.contains(eRef)) {
						destructee.eUnset(eRef);
					}
					else{
						// A null referenced value marks the whole feature to be unset later.
						qNamedERefs.add(new QNamedEReference(destructee, eRef, null));
					}
				}
			}
		}
			
		/**
		 * Responsible for unsetting all references where the value to be destroyed is referenced
		 * 
		 * @param destructee
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void tearDownIncomingReferences(EObject destructee){
			// Incoming references are found through the cross-reference adapter already attached
			// to the element; if there is none, nothing is removed or recorded.
			CrossReferenceAdapter crossReferencer = CrossReferenceAdapter.getExistingCrossReferenceAdapter(destructee);
			if (crossReferencer != null) {
				EReference eRef;
				EStructuralFeature.Setting setting; 
				for (Iterator<EStructuralFeature.Setting> iterator = crossReferencer.getInverseReferences(destructee).iterator(); iterator.hasNext();) {
					setting = iterator.next();
					eRef =  ((EReference)setting.getEStructuralFeature());
					// Unlike the outgoing pass, references that have an opposite are not skipped
					// here.
					if(!eRef.isChangeable() || eRef.isDerived() || 
						 eRef.isContainment() || eRef.isContainer()){
						continue;
					}
					
					// The QName set is taken from the referencing object's class, because each
					// setting may belong to a different class.
					Set<EReference> eQRefs = new HashSet<EReference>((Collection) InternalBpmnUtil.getQNamedReferences(setting.getEObject().eClass()).keySet());
					if(!eQRefs.contains(eRef)){
						// Removes only the destroyed element from the referencing feature, so
						// other values of a many-valued feature stay in place.
						EcoreUtil.remove(setting.getEObject(),  eRef, destructee);
					}
					else{
						// Here the destroyed element is recorded as the value, so later only that
						// value is removed.
						qNamedERefs.add(new QNamedEReference(setting.getEObject(),  eRef, destructee));
					}
				}				
			}
		}		
	}
	
	/**
	 * Last step of a deletion: walks the shared list in order and clears each recorded QName-style
	 * reference that is still set.
	 */
	private static class UnsetQNamedEReferencesCommand extends AbstractTransactionalCommand
	{
		private List<QNamedEReference> qNamedERefs;
		
		public UnsetQNamedEReferencesCommand(TransactionalEditingDomainImpl domain, String label, List<QNamedEReference> qNamedERefs) {
			super(domain, label, null);
			this.qNamedERefs = qNamedERefs;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected IStatus doExecute(IProgressMonitor progressMonitor, IAdaptable info) throws ExecutionException {
			for (Iterator<QNamedEReference> iterator = qNamedERefs.iterator(); iterator.hasNext();) {
				QNamedEReference qNamedEReference = iterator.next();
				// Entries whose feature was already cleared by an earlier step are skipped.
				if (qNamedEReference.referencer.eIsSet(qNamedEReference.qNamedERef)){
					// A recorded value removes just that value, and a null value unsets the whole
					// feature.
					if (qNamedEReference.referenced != null){
						EcoreUtil.remove(qNamedEReference.referencer, qNamedEReference.qNamedERef, qNamedEReference.referenced);
					}else{
						qNamedEReference.referencer.eUnset(qNamedEReference.qNamedERef);
					}	
				}
			}
			// Always reports OK, because there is no failure path.
			return Status.OK_STATUS;
		}		
		
	}
	
	/**
	 * Extend if there are additional elements that need to be destroyed
	 * 
	 * @param req
	 * @return List of additional elements to be destroyed
	 */
	@SuppressWarnings("unchecked")
	protected List<? extends BaseElement> getExtraReferencedElementsToDestroy(DestroyElementRequest req){
		// By default nothing extra is returned, so deletion covers only the child nodes and the
		// host element.
		return Collections.emptyList();
	}
		
	/**
	 * Pending reference change: the object holding the reference, the QName-style feature, and
	 * either the value to remove or null to unset the whole feature.
	 */
	private static class QNamedEReference {
		EObject referencer;
		EReference qNamedERef;
		EObject referenced;
		public QNamedEReference(EObject referencer, EReference namedERef, EObject referenced) {
			super();
			qNamedERef = namedERef;
			this.referenced = referenced;
			this.referencer = referencer;
		}
	}	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Command getDestroyElementCommand(DestroyElementRequest req) {	
		// The request that finds no list creates it and owns it. Nested requests for extra
		// elements reuse the same list, so only the outermost request adds the unset command.
		boolean unSetQNamedEReferences = false;
		List<QNamedEReference> qNamedERefs = (List<QNamedEReference>)req.getExtendedData().get(QNamedEReference.class);
		if(qNamedERefs == null){
			unSetQNamedEReferences = true;
			qNamedERefs = new ArrayList<QNamedEReference>();
			req.getExtendedData().put(QNamedEReference.class, qNamedERefs);
		}
		
		// Order matters: child nodes first, then the host element, then extra elements, and last
		// the deferred reference unsetting.
		CompoundCommand cc = new CompoundCommand();
		addDestroyChildNodesCommand(cc);
		cc.add(new ICommandProxy(new DestroyBPMNElementCommand(req)));
		for (Iterator<? extends BaseElement> iterator = getExtraReferencedElementsToDestroy(req).iterator(); iterator.hasNext();) {
			BaseElement element = (BaseElement) iterator.next();
			// Each extra element gets its own request with the same domain and type. The request
			// carries the shared list, so its destroy records into that list instead of starting a
			// new one.
			DestroyElementRequest newRequest = new DestroyElementRequest(req.getEditingDomain());
			newRequest.setElementToDestroy(element);
			newRequest.setType(req.getType());
			newRequest.getExtendedData().put(QNamedEReference.class, qNamedERefs);
			// Extra elements are looked up in the viewer's edit part registry by id. An element
			// that has an edit part is deleted through that part's own command; otherwise a bare
			// destroy command is used.
			EditPart editPart = (EditPart)getHost().getViewer().getEditPartRegistry().get(element.getId());
			if(editPart != null){
				cc.add(editPart.getCommand(newRequest));
			}
			else{
				cc.add(new ICommandProxy(new DestroyBPMNElementCommand(newRequest)));
			}
		}	

		if(unSetQNamedEReferences){
			cc.add(new ICommandProxy(new UnsetQNamedEReferencesCommand(req.getEditingDomain(), "unset qnamed ref", qNamedERefs)));  //$NON-NLS-1$
		}
		// unwrap returns the single command directly when only one was added.
		return cc.unwrap();
	}	
	
	/**
	 * Action codes for getActivityDataCommand; UNDEFINED, like any other unmatched value, makes it
	 * return null.
	 */
	public static final int DATA_ACTION_TYPE_DESTROY = -1;
	public static final int DATA_ACTION_TYPE_UNDEFINED = 0;
	public static final int DATA_ACTION_TYPE_CREATE = 1;	
	
	/**
	 * Picks the data command by direction and action: direction 1 targets the activity's results
	 * (outputs), and any other direction targets its requirements (inputs). For example, direction
	 * 1 with CREATE yields getCreateActivityResultDataCommand(domain, end, actionElement). Returns
	 * null when no case matches or when the chosen helper returns null.
	 */
	protected static Command getActivityDataCommand(TransactionalEditingDomainImpl domain, EObject end, int direction, EObject actionElement, int dataActionType) {
		Command cmd = null;
		if ((1 == direction)) {
			if (DATA_ACTION_TYPE_DESTROY == dataActionType) {
				cmd = getDeleteActivityResultDataCommand(domain, actionElement);
			}
			if (DATA_ACTION_TYPE_CREATE == dataActionType) {
				cmd = getCreateActivityResultDataCommand(domain, end, actionElement);
			}
		} else {
			if (DATA_ACTION_TYPE_DESTROY == dataActionType) {
				cmd = getDeleteActivityRequirementDataCommand(domain, actionElement);
			}
			if (DATA_ACTION_TYPE_CREATE == dataActionType) {
				cmd = getCreateActivityRequirementDataCommand(domain, end, actionElement);
			}
		}		
		return cmd;
	}
	
	/**
	 * Puts elementToCreate into the DATA_OUTPUT feature of the activity's first result, then adds
	 * it to that result's first output set. Returns null if any argument is null, the source is
	 * not an Activity, or its first result is not a data result. It expects at least one result
	 * and one output set, since get(0) is used.
	 */
	protected static Command getCreateActivityResultDataCommand(TransactionalEditingDomainImpl domain, EObject source, EObject elementToCreate) {
		if (domain != null && source != null && elementToCreate != null) {
			ActivityResult result = null;
			if (source instanceof Activity) {
				result = ((Activity) source).getActivityResult().get(0);
			}
			if (result != null && result instanceof ActivityDataResult) {
				OutputSet outSet = ((ActivityDataResult) result).getOutputSet().get(0);
				
				Command cfgCmd = new RDCommandProxy(new ConfigureElementCommand(domain, elementToCreate, Bpmn20Package.Literals.ACTIVITY_DATA_RESULT__DATA_OUTPUT,
																			result, null));
				
				Map<Object, Object> opts = new HashMap<Object, Object>();
				opts.put(Bpmn20Package.Literals.OUTPUT_SET__OUTPUTS, elementToCreate);
				cfgCmd = cfgCmd.chain(new RDCommandProxy(new ConfigureElementCommand(domain, outSet, null, null, opts)));
				
				return cfgCmd;				
			} else {
				return null;
			}
		} else {
			return null;
		}
	}	
	
	/**
	 * Input counterpart of the result case: puts elementToCreate into the DATA_INPUT feature of
	 * the first requirement and adds it to that requirement's first input set, with the same null
	 * returns and get(0) expectations.
	 */
	protected static Command getCreateActivityRequirementDataCommand(TransactionalEditingDomainImpl domain, EObject target, EObject elementToCreate) {
		if (domain != null && target != null && elementToCreate != null) {
			ActivityRequirement req = null;
			if (target instanceof Activity) {
				req = ((Activity) target).getActivityRequirement().get(0);
			}
			if (req != null && req instanceof ActivityDataRequirement) {
				InputSet inSet = ((ActivityDataRequirement) req).getInputSet().get(0);
				
				Command cfgCmd = new RDCommandProxy(new ConfigureElementCommand(domain, elementToCreate, Bpmn20Package.Literals.ACTIVITY_DATA_REQUIREMENT__DATA_INPUT,
																			req, null));
				
				Map<Object, Object> opts = new HashMap<Object, Object>();
				opts.put(Bpmn20Package.Literals.INPUT_SET__INPUTS, elementToCreate);
				cfgCmd = cfgCmd.chain(new RDCommandProxy(new ConfigureElementCommand(domain, inSet, null, null, opts)));
				
				return cfgCmd;				
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Deletes the given element through the standard destroy-command factory, wrapped in
	 * RDCommandProxy; returns null if the domain or element is null.
	 */
	protected static Command getDeleteActivityResultDataCommand(TransactionalEditingDomainImpl domain, EObject elementToDestroy) {
		if (domain != null && elementToDestroy != null) {
			DestroyElementRequest delRequest = new DestroyElementRequest(domain, elementToDestroy);
			return new RDCommandProxy(DestroyElementCommand.getDestroyElementCommand(delRequest));
		} else {
			return null;
		}
	}
	
	/**
	 * Same steps as the result case; the two differ only in name.
	 */
	protected static Command getDeleteActivityRequirementDataCommand(TransactionalEditingDomainImpl domain, EObject elementToDestroy) {
		if (domain != null && elementToDestroy != null) {
			DestroyElementRequest delRequest = new DestroyElementRequest(domain, elementToDestroy);
			return new RDCommandProxy(DestroyElementCommand.getDestroyElementCommand(delRequest));
		} else {
			return null;
		}
	}	
}
