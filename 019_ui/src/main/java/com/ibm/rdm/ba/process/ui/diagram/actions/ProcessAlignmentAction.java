package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Wrapper class around the GEF Aligment action.
 * 
 * @see org.eclipse.gef.ui.actions.AlignmentAction
 */
public class ProcessAlignmentAction extends SelectionAction {

	/** ID for align on left action */
	public static final String ID_PROCESS_ALIGN_LEFT = GEFActionConstants.ALIGN_LEFT;
	/** ID for center action */
	public static final String ID_PROCESS_ALIGN_CENTER = GEFActionConstants.ALIGN_CENTER;
	/** ID for align right action */
	public static final String ID_PROCESS_ALIGN_RIGHT = GEFActionConstants.ALIGN_RIGHT;
	/** ID for align top action */
	public static final String ID_PROCESS_ALIGN_TOP = GEFActionConstants.ALIGN_TOP;
	/** ID for align middle action */
	public static final String ID_PROCESS_ALIGN_MIDDLE = GEFActionConstants.ALIGN_MIDDLE;
	/** ID for align bottom action */
	public static final String ID_PROCESS_ALIGN_BOTTOM = GEFActionConstants.ALIGN_BOTTOM;

	/** the type of alignment to perform */
	private int align;

	/**
	 * Constructs an alignment action for the given EditorPart and alignment
	 * type.  ID, LABEL, TOOLTIP and Icons will be initialized to defaults
	 * based on the <code>alignment</code> type.
	 * @param part The <code>EditorPart</code>
	 * @param alignment Alignment type
	 */
	public ProcessAlignmentAction(IWorkbenchPart part, int alignment) {
		super(part);
		this.align = alignment;

		switch (alignment) {
			case PositionConstants.LEFT:
			case PositionConstants.RIGHT:
			case PositionConstants.CENTER:
			case PositionConstants.TOP:
			case PositionConstants.MIDDLE:
			case PositionConstants.BOTTOM: {
				AlignmentAction action = new AlignmentAction(part, alignment);
				setId(action.getId());
				setText(action.getText());
				setToolTipText(action.getToolTipText());
				setImageDescriptor(action.getImageDescriptor());
				setDisabledImageDescriptor(action.getDisabledImageDescriptor());				
				break;
			}

			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns a {@link Command} to perform the alignment.
	 * @return A <code>Command</code> to perform the alignment.
	 */
	protected Command createCommand() {
		AlignmentRequest request = new AlignmentRequest("align");
		request.setAlignment(align);

		List<GraphicalEditPart> targetEditParts = getTargetEditParts(request);
		if (targetEditParts.size() < 2)
			return null;

		// The last selected part is the primary selection, and every other part is aligned to its
		// bounds.
		GraphicalEditPart primary = targetEditParts.get(targetEditParts.size() - 1);
		Rectangle alignRect = new PrecisionRectangle(primary.getFigure().getBounds());
		// Bounds are made absolute so that parts with different parents align in one coordinate
		// space.
		primary.getFigure().translateToAbsolute(alignRect);
		request.setAlignmentRectangle(alignRect);
		
		CompoundCommand command = new CompoundCommand();
		command.setDebugLabel(getText());

		for (EditPart editPart : targetEditParts) {
			// A part may return null here; the compound command then reports that it cannot
			// execute, which disables the action.
			command.add(editPart.getCommand(request));
		}
		return command;
	}

	/**
	 * @param request
	 * @return the selected {@link GraphicalEditPart}s that understand the request,
	 * 		with the primary selection last; empty if fewer than two remain, if the
	 * 		primary selection is not among them, or if any selected part is an
	 * 		ancestor of the primary selection
	 */
	private List<GraphicalEditPart> getTargetEditParts(AlignmentRequest request){
		List<GraphicalEditPart> result = new ArrayList<GraphicalEditPart>(1);
		// Alignment needs at least two parts, so a single selection returns early before any scan.
		if (getSelectedObjects().size() < 2)
			return Collections.emptyList();

		Object primary = getSelectedObjects().get(getSelectedObjects().size() - 1);

		for (Object o : getSelectedObjects()) {
			if (!(o instanceof GraphicalEditPart)) {
				continue;
			} else if (o != primary && ProcessEditPartUtil.isAncestor((EditPart) o, (EditPart) primary)) {
				return Collections.emptyList();
			}
			
			result.add((GraphicalEditPart) o);
		}
		
		ToolUtilities.filterEditPartsUnderstanding(result, request);
		
		// The primary may have been filtered out for not understanding the request, in which case
		// there is nothing to align to.
		if (result.size() >= 2 && result.contains(primary)) {
			return result;
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Returns <code>true</code> if a valid alignment command exists.
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	protected boolean calculateEnabled() {
		Command cmd = createCommand();
		if (cmd == null)
			return false;
		return cmd.canExecute();
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		execute(createCommand());
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectionAction#dispose()
	 */
	public void dispose() {
		super.dispose();
		// Clearing the part and the provider after disposal drops references to the editor and
		// stops further selection updates.
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}

}
