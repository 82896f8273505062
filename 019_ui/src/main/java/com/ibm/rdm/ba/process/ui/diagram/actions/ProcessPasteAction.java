/*
 * Pastes the notation views held on the GEF clipboard into a process diagram editor. run copies
 * the semantic elements behind those views, passes the copies and the elements already at the
 * paste target to updateCopiedElementNames, shifts top-level nodes by a per-paste offset, and then
 * executes the transactional command built by getCommand. That command finds the paste target from
 * the viewer selection and uses the paste type to pick a process or collaboration to receive the
 * semantic elements. It inserts node views into the target view, and moves or detaches edges
 * depending on how many of their ends were pasted. Enablement asks the same command's canExecute,
 * so enablement and execution share getPasteTarget and ProcessCopyUtil.canPaste.
 */
package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Collaboration;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.FlowElement;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolCompartmentEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditor;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramType;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;
import com.ibm.rdm.base.Element;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IWorkbenchPart;

public class ProcessPasteAction extends PasteAction {

	/**
	 * The workbench part seen as a process editor; it supplies the editing domain, the semantic
	 * Definitions, the active viewer and the diagram, and dispose clears it.
	 */
	private ProcessDiagramEditor editor;

	public ProcessPasteAction(IWorkbenchPart part) {
		super(part);
		// The cast fails with a ClassCastException for any part that is not a
		// ProcessDiagramEditor.
		this.editor = (ProcessDiagramEditor) part;
	}

	protected boolean calculateEnabled() {
		if (Clipboard.getDefault() == null || Clipboard.getDefault().getContents() == null)
			return false;
		// Enablement builds the full paste command and asks whether it could execute, so it
		// depends on the current selection as well as on the clipboard.
		return canReparent(Clipboard.getDefault().getContents());
	}

	public void run() {
		// The same copier is passed when copying the views and when updating the target namespace,
		// so both steps work from one mapping of originals to copies.
		Collection<EObject> objsToCopy = ProcessCopyUtil.getCopyObjectsFromViews((Collection) Clipboard.getDefault().getContents());
		EcoreUtil.Copier copier = ProcessCopyUtil.getCopier(objsToCopy, editor);
		Collection<View> copies = ProcessCopyUtil.getCopiedObjects((Collection) Clipboard.getDefault().getContents(), copier);
		ProcessCopyUtil.updateTargetNamespace(copier, objsToCopy, (Definitions) editor.getSemantic());
		EditPart pasteTarget = getPasteTarget(copies);
		// Duplicate-name handling runs only when a graphical paste target exists; a null target
		// skips it, and the command's own checks then decide.
		if (pasteTarget instanceof GraphicalEditPart) {
			Set<EObject> existing = getPasteTargetExistingElements(((GraphicalEditPart) pasteTarget));
			Set<EObject> renameCandidates = getRenameCandidateElements(copies);
			updateCopiedElementNames(existing, renameCandidates);
		}

		// Makes increasePasteCount run at most once per paste, however many nodes are shifted.
		boolean shifted = false;
		for (EObject eObj : copies) {
			if (eObj instanceof Node) {
				Node node = (Node) eObj;
				EObject element = node.getElement();
				// calculate the pasting offset only for top level copies,
				// not pool and lane
				if (!(element instanceof Pool || "Lane".equals(node.getType()))) { //$NON-NLS-1$
					// Assumes every shifted node carries Bounds as its layout constraint.
					Bounds bounds = (Bounds) node.getLayoutConstraint();
					// The counter rises once per paste, so all shifted nodes of one paste move by
					// the same amount, e.g. 1000 for the first paste and 2000 for the second,
					// right and up.
					if (!shifted) {
						increasePasteCount();
						shifted = true;
					}
					bounds.setX(bounds.getX() + 1000 * getPasteCount());
					bounds.setY(bounds.getY() - 1000 * getPasteCount());
				}
			}
		}
		// Names and bounds of the copies were already changed in place before this command is
		// handed to the stack.
		getCommandStack().execute(getCommand(copies));
	}

	/**
	 * True only for a non-empty List whose items are all Views and whose paste command can
	 * execute; an empty list or a list with one non-View item gives false.
	 */
	protected boolean canReparent(Object clipboard) {
		if (clipboard instanceof List) {
			List list = (List) clipboard;
			if (list.size() == 0)
				return false;
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (!(obj instanceof View))
					return false;
			}
			Command cmd = getCommand((List) clipboard);
			if ((cmd != null) && cmd.canExecute()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Wraps a transactional command on the editor's editing domain in an ICommandProxy so the GEF
	 * command stack can run it.
	 */
	protected Command getCommand(final Collection<View> objs) {

		ICommand command = new AbstractTransactionalCommand(editor.getEditingDomain(), "Process Paste") { //$NON-NLS-1$
			@Override
			public boolean canExecute() {
				EditPart target = getPasteTarget(objs);
				if (target == null) {
					return false;
				}
				int type = ProcessCopyUtil.getPasteType(target, editor);
				if (ProcessCopyUtil.canPaste(objs, type)) {
					if (super.canExecute()) {
						return true;
					}
				}
				return false;
			}

			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				EditPart target = getPasteTarget(objs);
				if (target == null) {
					return error(Messages.ProcessPasteAction_1);
				}
				int type = ProcessCopyUtil.getPasteType(target, editor);

				// The Definitions found from the pasted views supply the notation diagram whose
				// edges are examined in step 2.
				Definitions origDef = ProcessCopyUtil.findDefinitions(objs);
				/*
				 * Locate the insertion target
				 */
				View insertView = (View) target.getModel();
				com.ibm.bpmn20.Process insertProcess = null;
				Collaboration insertColab = null;
				// For type 0 the receiving process comes from the target view's container, either
				// a Pool's process or the first process associated with the Definitions, and nodes
				// go into the target's Lane Compartment child if it has one.
				if (type == 0) {
					Element parent = (Element) ((View) insertView.eContainer()).getElement();
					if (parent instanceof Pool) {
						insertProcess = ((Pool) parent).getProcess();
					} else {
						insertProcess = ProcessSemanticUtil.getAssociatedProcess((Definitions) parent).get(0);
					}

					for (Object obj : insertView.getChildren()) {
						if (obj instanceof View && "Lane Compartment".equals(((View) obj).getType())) { //$NON-NLS-1$
							insertView = (View) obj;
							break;
						}
					}
				} else if (type == 3) {
					// Type 3 receives pools and message flows into the collaboration;
					// insertProcess stays null here.
					insertColab = ProcessSemanticUtil.getAssociatedCollaboration((Definitions) insertView.getElement());
				} else if (type == 2) {
					insertProcess = ProcessSemanticUtil.getAssociatedProcess((Definitions) insertView.getElement()).get(0);
				} else {
					// Any other type expects a Pool target; nodes go into its Shape Compartment
					// child when present, otherwise into the pool view itself.
					insertProcess = ((Pool) insertView.getElement()).getProcess();

					for (Object obj : insertView.getChildren()) {
						if (obj instanceof View && "Shape Compartment".equals(((View) obj).getType())) { //$NON-NLS-1$
							insertView = (View) obj;
							break;
						}
					}
				}

				// canPaste is checked again because the selection may have changed since
				// canExecute was evaluated.
				if (!ProcessCopyUtil.canPaste(objs, type)) {
					return error(Messages.ProcessPasteAction_1);
				}

				/*
				 * semantic not handled by ProcessCopyUtil
				 * 1. Process elements
				 */
				Queue<View> viewsWithUnhandledSemantic = new LinkedList<View>();
				// Collects every Node in each pasted subtree; step 2 uses it to count how many
				// ends of an edge were pasted.
				Set<Node> addedNodes = new HashSet<Node>();
				for (EObject obj : objs) {
					viewsWithUnhandledSemantic.add((View) obj);
					// Breadth-first walk: a view with a semantic element is handled and its
					// children are not queued, while a view without one has its children queued.
					// For example, a view without an element holding two task views makes both
					// tasks flow elements of insertProcess.
					while (!viewsWithUnhandledSemantic.isEmpty()) {
						View view = viewsWithUnhandledSemantic.remove();
						if (view.getElement() != null) {
							// if element is a pool, pull actual process
							if (view.getElement() instanceof Pool) {
								Pool pool = (Pool) view.getElement();
								// A pasted pool joins the collaboration, and its process is added
								// as a reusable element of the Definitions that contains that
								// collaboration.
								insertColab.getPool().add(pool);
								((Definitions) insertColab.eContainer()).getReusableElement().add(pool.getProcess());
							}
							// if element is an annotation, put it in the
							// insertion view
							else if (view.getElement() instanceof AnnotationElement) {
								// Annotation elements are kept as EAnnotations of the insertion
								// view rather than as flow elements.
								insertView.getEAnnotations().add((AnnotationElement) view.getElement());
							}
							// flows are handled with the edges below
							else if (!(view.getElement() instanceof MessageFlow || view.getElement() instanceof SequenceFlow)) {
								// Returns an error status partway through when there is no process
								// to receive a flow element, as with type 3.
								if (insertProcess == null) {
									return error(Messages.ProcessPasteAction_1);
								}
								insertProcess.getFlowElement().add((FlowElement) view.getElement());
							}
						} else {
							viewsWithUnhandledSemantic.addAll(view.getChildren());
						}
					}

					// Edges are not inserted as child views; each non-edge view is recorded in
					// addedNodes before it is inserted into insertView.
					if (!(obj instanceof Edge)) {
						addNodes((View) obj, addedNodes);
						insertView.insertChild((View) obj);
					}
				}

				/*
				 * 2. Locate any copied edges and contain them within the
				 * process. However, if only one node is contained, then the
				 * edge is not valid and should be removed.
				 */
				@SuppressWarnings("unchecked")
				List<Edge> possibleEdges = ((Diagram) ((Document) origDef).getNotation()).getEdges();
				// All edges of the source diagram are examined, not only pasted ones. If exactly
				// one end is a pasted node, say from a pasted task to one left behind, both ends
				// are cleared so no edge dangles. If both ends were pasted the edge is moved, and
				// if neither was pasted it is left alone.
				List<Edge> edgesToMove = new ArrayList<Edge>(possibleEdges.size());
				for (Edge edge : possibleEdges) {
					int contained = 0;
					if (addedNodes.contains(edge.getSource())) {
						contained++;
					}
					if (addedNodes.contains(edge.getTarget())) {
						contained++;
					}
					if (contained == 1) {
						edge.setSource(null);
						edge.setTarget(null);
						continue;
					} else if (contained == 2) {
						edgesToMove.add(edge);
					}
				}
				for (Edge edge : edgesToMove) {
					if (edge.getElement() instanceof MessageFlow) {
						// Message flows are kept only for a collaboration paste (type 3);
						// otherwise they are detached and not inserted into the diagram.
						if (type != 3) {
							// because the elements are within a process,
							// they don't belong within a collaboration so
							// the message flow should be removed
							edge.setSource(null);
							edge.setTarget(null);
							continue;
						} else {
							insertColab.getMessageFlow().add((MessageFlow) edge.getElement());
						}
					} else if (edge.getElement() instanceof FlowElement && type != 3) {
						insertProcess.getFlowElement().add((FlowElement) edge.getElement());
					}
					insertView.getDiagram().insertEdge(edge);
				}

				return Status.OK_STATUS;
			}
		};
		return new ICommandProxy(command);
	}

	private static final PrintStream out = System.out;

	/**
	 * Depth-first: adds the view if it is a Node and then recurses into every child, so nested
	 * nodes such as tasks inside lanes are also collected; children are assumed to be Views.
	 */
	private void addNodes(View view, Set<Node> nodes) {
		if (view instanceof Node) {
			nodes.add((Node) view);
		}
		for (Object child : view.getChildren()) {
			addNodes((View) child, nodes);
		}
	}

	protected Status error(String message) {
		// The new Throwable records the stack at the point the error status is created.
		return new Status(IStatus.ERROR, ProcessUIPlugin.getSymbolicBundleName(), IStatus.ERROR, message, new Throwable());
	}

	/**
	 * With nothing selected, the diagram's own edit part is the target. Otherwise dependants are
	 * dropped, and all remaining selected parts must share one parent or null is returned. The
	 * first part may be replaced by its nearest ancestor that ProcessCopyUtil accepts as a paste
	 * target, and the result is null unless it is itself such a target.
	 */
	protected EditPart getPasteTarget(Collection<View> objs) {
		GraphicalViewer viewer = editor.getActiveGraphicalViewer();
		if (editor == null || viewer == null) {
			return null;
		}

		List<EditPart> selected = viewer.getSelectedEditParts();
		if (selected.size() == 0) {
			return (EditPart) viewer.getEditPartRegistry().get(editor.getDiagram());
		}

		// Remove dependants
		selected = ToolUtilities.getSelectionWithoutDependants(selected);
		EditPart result = selected.get(0);
		// Multiple siblings
		for (Object selectedEp : selected) {
			if (((EditPart) selectedEp).getParent() != result.getParent()) {
				return null;
			}
		}

		// paste to the nearest paste target among the parents
		if (ProcessCopyUtil.canUseParentForPasteTarget(result, objs)) {
			result = result.getParent();
			while ((result != null) && !ProcessCopyUtil.isPasteTargetEditPart(result)) {
				result = result.getParent();
			}
		}

		if (!ProcessCopyUtil.isPasteTargetEditPart(result)) {
			return null;
		}

		return result;
	}

	/**
	 * Iterate through copied elements to determine which ones need to be
	 * checked for duplicate name. Returns an empty set if no renaming is
	 * required
	 */
	private Set<EObject> getRenameCandidateElements(Collection<View> copies) {
		Set<EObject> result = new HashSet<EObject>();
		for (View view : copies) {
			EObject semantic = view.getElement();
			if (semantic == null) {
				// Lane and Group views have no semantic element; their renamable object is the
				// EAnnotation stored under the annotation element source.
				if ("Lane".equals(view.getType())) { //$NON-NLS-1$
					// get the semantic from the EAnnotation
					semantic = view
							.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement"); //$NON-NLS-1$
				} else if ("Group".equals(view.getType())) { //$NON-NLS-1$
					// get the semantic from the EAnnotation
					semantic = view
							.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement"); //$NON-NLS-1$
				}
			}
			if (semantic != null) {
				result.add(semantic);
			}
		}
		return result;
	}

	/**
	 * Gathers the elements a pasted copy's name may clash with: the direct contents of the
	 * target's process plus the lanes, pools and groups shown under the target.
	 */
	private Set<EObject> getPasteTargetExistingElements(GraphicalEditPart copyTarget) {
		Set<EObject> result = new HashSet<EObject>();

		com.ibm.bpmn20.Process process = getPasteTargetAssociatedProcess(copyTarget);
		if (process != null) {
			for (Object o : process.eContents()) {
				result.add((EObject) o);
			}
		}

		// For Collaboration level, the elements in the canvas need to be
		// collected differently.
		// the canvas contains swimlanes and pools, which have their own
		// naming conventions.
		addPasteTargetExistingImmediateChildElements(result, copyTarget);
		return result;
	}

	private com.ibm.bpmn20.Process getPasteTargetAssociatedProcess(GraphicalEditPart pasteTarget) {
		// A diagram target has an associated process only when its diagram type is PRIVATE; a pool
		// yields its own process.
		if ((Object) pasteTarget instanceof ProcessDiagramEditPart) {
			EObject semantic = pasteTarget.resolveSemanticElement();
			ProcessDiagramType type = ProcessSemanticUtil.getDiagramType(semantic);
			if (type.equals(ProcessDiagramType.PRIVATE)) {
				return ProcessSemanticUtil.getDefinedPrivateProcess((Definitions) semantic);
			}
		} else if ((Object) pasteTarget instanceof PoolEditPart) {
			EObject semantic = pasteTarget.resolveSemanticElement();
			Assert.isLegal(semantic instanceof Pool);
			return ProcessSemanticUtil.getAssociatedProcess((BaseElement) semantic);
		} else if ((Object) pasteTarget instanceof LaneEditPart) {
			// Lanes and pool compartments defer to their parent, so a lane in a pool compartment
			// resolves through the compartment to the pool's process.
			return getPasteTargetAssociatedProcess((GraphicalEditPart) pasteTarget.getParent());
		} else if ((Object) pasteTarget instanceof PoolCompartmentEditPart) {
			return getPasteTargetAssociatedProcess((GraphicalEditPart) pasteTarget.getParent());
		}
		return null;
	}

	private void addPasteTargetExistingImmediateChildElements(Set<EObject> conflictElementSet, EditPart target) {
		// Lanes, pools and groups among the direct children are added; only compartment edit parts
		// are descended into, which finds lanes nested in a pool or lane compartment.
		for (Object ep : target.getChildren()) {
			if (ep instanceof LaneEditPart) {
				conflictElementSet.add(((IGraphicalEditPart) ep).resolveSemanticElement());
			}
			if (ep instanceof PoolEditPart) {
				conflictElementSet.add(((IGraphicalEditPart) ep).resolveSemanticElement());
			}
			if (ep instanceof GroupEditPart) {
				conflictElementSet.add(((IGraphicalEditPart) ep).resolveSemanticElement());
			}
			if (ep instanceof PoolCompartmentEditPart || ep instanceof LaneCompartmentEditPart) {
				addPasteTargetExistingImmediateChildElements(conflictElementSet, (EditPart) ep);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clears the workbench part and editor references so the disposed action holds no link to
		// the closed editor.
		setWorkbenchPart(null);
		editor = null;
	}
}
