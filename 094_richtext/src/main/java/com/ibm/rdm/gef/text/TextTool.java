package com.ibm.rdm.gef.text;

import com.ibm.rdm.draw2d.text.CaretInfo;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.tools.SelectionTool;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

/**
 * The tool of a text viewer. Keys move the caret through {@link CaretRequest}s to the text edit
 * parts and edit the text through {@link TextRequest}s whose commands come from the edit policies.
 * A run of typing, backspaces or deletes goes on adding to one appendable command, so it is undone
 * in one step.
 */
public class TextTool extends SelectionTool {

	/**
	 * A pending command is continued only by an edit of the same mode; any other edit starts a new
	 * command.
	 */
	private static final int MODE_NONE = 0;

	private static final int MODE_TYPING = 1;

	private static final int MODE_BACKSPACE = 2;

	private static final int MODE_DELETE = 3;

	/** The appendable command the current run of edits adds to. */
	private Command pendingCommand;

	private int pendingMode = MODE_NONE;

	/**
	 * Toggled by Insert with no modifier keys.
	 */
	private boolean overwrite;

	/** The x position kept while the caret moves up and down, or -1. */
	private int rowX = -1;

	/**
	 * Remembered so the listener can be removed from this viewer when another one is set.
	 */
	private EditPartViewer listenedViewer;

	/**
	 * The stack the listener was added to, so deactivate removes it from the same stack even if
	 * the domain's stack changes.
	 */
	private CommandStack listenedStack;

	private final ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			handleSelectionChanged();
		}
	};

	private final CommandStackListener stackListener = new CommandStackListener() {
		// Executing or appending to the pending command leaves it on top of the undo stack, so the
		// run goes on.
		public void commandStackChanged(EventObject event) {
			// a run ends once anything else is done, undone or redone
			if (listenedStack != null && listenedStack.getUndoCommand() != pendingCommand)
				clearPending();
		}
	};

	/**
	 * The current viewer when it is a text viewer, otherwise null.
	 */
	protected GraphicalTextViewer getTextualViewer() {
		EditPartViewer viewer = getCurrentViewer();
		return viewer instanceof GraphicalTextViewer ? (GraphicalTextViewer) viewer : null;
	}

	/**
	 * Called when the selection of the viewer changes.
	 */
	protected void handleSelectionChanged() {
	}

	public void setViewer(EditPartViewer viewer) {
		// Only a different viewer moves the listener, so setting the same viewer again does not
		// add it twice.
		if (viewer != listenedViewer) {
			if (listenedViewer != null)
				listenedViewer.removeSelectionChangedListener(selectionListener);
			listenedViewer = viewer;
			if (viewer != null)
				viewer.addSelectionChangedListener(selectionListener);
		}
		super.setViewer(viewer);
	}

	public void activate() {
		super.activate();
		listenedStack = getDomain().getCommandStack();
		if (listenedStack != null)
			listenedStack.addCommandStackListener(stackListener);
	}

	public void deactivate() {
		if (listenedStack != null)
			listenedStack.removeCommandStackListener(stackListener);
		listenedStack = null;
		// A run never continues across activations.
		clearPending();
		super.deactivate();
	}

	private void clearPending() {
		pendingCommand = null;
		pendingMode = MODE_NONE;
	}

	protected boolean handleButtonDown(int button) {
		// A click moves the caret, so typing starts a new command and up or down start from the
		// new x.
		clearPending();
		rowX = -1;
		return super.handleButtonDown(button);
	}

	protected boolean handleKeyDown(KeyEvent e) {
		GraphicalTextViewer viewer = getTextualViewer();
		// Without a selection, keys go to the plain selection tool.
		if (viewer == null || viewer.getSelectionRange() == null)
			return super.handleKeyDown(e);
		boolean shift = (e.stateMask & SWT.SHIFT) != 0;
		// MOD1 is Ctrl, or Command on macOS.
		boolean control = (e.stateMask & SWT.MOD1) != 0;
		switch (e.keyCode) {
		case SWT.ARROW_LEFT:
		case SWT.ARROW_RIGHT:
			return navigate(control ? CaretRequest.WORD_BOUNDARY : CaretRequest.COLUMN,
					e.keyCode == SWT.ARROW_RIGHT, shift);
		case SWT.ARROW_UP:
		case SWT.ARROW_DOWN:
			return navigate(CaretRequest.ROW, e.keyCode == SWT.ARROW_DOWN, shift);
		case SWT.HOME:
		case SWT.END:
			return navigate(control ? CaretRequest.DOCUMENT : CaretRequest.LINE_BOUNDARY,
					e.keyCode == SWT.END, shift);
		case SWT.INSERT:
			// Insert with a modifier falls through to the character handling.
			if (e.stateMask == 0) {
				overwrite = !overwrite;
				return true;
			}
			break;
		default:
			break;
		}
		// Text keys count when neither Ctrl nor Alt is down, or both are, since AltGr reaches SWT
		// as Ctrl+Alt on some platforms and types characters.
		if ((e.stateMask & (SWT.CTRL | SWT.ALT)) == 0 || (e.stateMask & (SWT.CTRL | SWT.ALT)) == (SWT.CTRL | SWT.ALT)) {
			switch (e.character) {
			case SWT.BS:
				return doBackspace();
			case SWT.DEL:
				return doDelete();
			case SWT.CR:
			case SWT.LF:
				return doNewline(shift);
			case SWT.TAB:
				return doTab(shift);
			default:
				// Other control characters go to the selection tool.
				if (e.character >= ' ')
					return doTyping(e.character);
			}
		}
		return super.handleKeyDown(e);
	}

	/**
	 * Moves the caret, or with extend moves only the caret end of the range.
	 */
	protected boolean navigate(String type, boolean forward, boolean extend) {
		GraphicalTextViewer viewer = getTextualViewer();
		SelectionRange range = viewer.getSelectionRange();
		clearPending();
		// Any other move forgets the kept x, so the next up or down starts from the caret.
		if (type != CaretRequest.ROW)
			rowX = -1;
		// An arrow without shift on a selection only collapses it to the edge in the arrow's
		// direction.
		if (!extend && !range.isEmpty() && type == CaretRequest.COLUMN) {
			TextLocation edge = forward ? range.end : range.begin;
			viewer.setSelectionRange(new SelectionRange(edge, edge, forward, forward));
			return true;
		}
		TextLocation caret = range.getCaretLocation();
		CaretInfo info = caret.part.getCaretPlacement(caret.offset, range.trailing);
		// Repeated up and down reuse the first x: a caret at x 120 keeps aiming at 120 after
		// passing a line only 40 wide.
		int x = type == CaretRequest.ROW && rowX != -1 ? rowX : info.getX();
		CaretRequest search = new CaretRequest();
		search.setType(type);
		search.isForward = forward;
		search.where = caret;
		// The baseline is the reference y, so the search picks the row relative to the caret's
		// line.
		search.setLocation(new Point(x, info.getBaseline()));
		SearchResult result = new SearchResult();
		caret.part.getTextLocation(search, result);
		// No location leaves the selection unchanged.
		if (result.location == null)
			return true;
		// The x is kept only once the move succeeded.
		if (type == CaretRequest.ROW)
			rowX = x;
		TextLocation target = result.location;
		SelectionRange newRange;
		if (extend) {
			// The fixed end is the one opposite the caret.
			TextLocation anchor = range.isForward ? range.begin : range.end;
			// Moving the caret past the anchor flips the range's direction.
			if (isBefore(target, anchor))
				newRange = new SelectionRange(target, anchor, false, result.trailing);
			else
				newRange = new SelectionRange(anchor, target, true, result.trailing);
		} else {
			newRange = new SelectionRange(target, target, forward, result.trailing);
		}
		viewer.setSelectionRange(newRange);
		return true;
	}

	/**
	 * True when the first location comes before the second in document order.
	 */
	static boolean isBefore(TextLocation first, TextLocation second) {
		if (first.part == second.part)
			return first.offset < second.offset;
		// Compares the two children of the deepest common ancestor: paths root, a, x and root, b,
		// y compare a and b in root's children.
		List firstPath = pathTo(first.part);
		List secondPath = pathTo(second.part);
		int i = 0;
		while (i < firstPath.size() && i < secondPath.size() && firstPath.get(i) == secondPath.get(i))
			i++;
		// No common root, or one part above the other, counts as not before.
		if (i == 0 || i == firstPath.size() || i == secondPath.size())
			return false;
		List children = ((EditPart) firstPath.get(i - 1)).getChildren();
		return children.indexOf(firstPath.get(i)) < children.indexOf(secondPath.get(i));
	}

	private static List pathTo(EditPart part) {
		LinkedList path = new LinkedList();
		for (; part != null; part = part.getParent())
			path.addFirst(part);
		return path;
	}

	protected boolean doTyping(char c) {
		SelectionRange range = getTextualViewer().getSelectionRange();
		// Only a typing run is continued.
		Command previous = pendingMode == MODE_TYPING ? pendingCommand : null;
		if (!range.isEmpty()) {
			// Removing the selection opens a typing run; when its command becomes pending, the
			// insert joins it and both undo in one step.
			if (!executeText(new TextRequest(TextRequest.REQ_REMOVE_RANGE, range), MODE_TYPING))
				return true;
			range = getTextualViewer().getSelectionRange();
			previous = pendingCommand;
			// Stops when the removal left no selection or a non-empty one, as there is then no
			// single caret to type at.
			if (range == null || !range.isEmpty())
				return true;
		}
		// Policies may move the caret to where text can go before it is inserted.
		range = adjustAnchor(range);
		executeText(new TextRequest(overwrite ? TextRequest.REQ_OVERWRITE : TextRequest.REQ_INSERT,
				range, String.valueOf(c), previous), MODE_TYPING);
		return true;
	}

	protected boolean doBackspace() {
		SelectionRange range = getTextualViewer().getSelectionRange();
		// Removing a selection counts as typing, so text typed right after can join that command.
		if (!range.isEmpty())
			executeText(new TextRequest(TextRequest.REQ_REMOVE_RANGE, range), MODE_TYPING);
		else
			executeText(new TextRequest(TextRequest.REQ_BACKSPACE, range, null,
					pendingMode == MODE_BACKSPACE ? pendingCommand : null), MODE_BACKSPACE);
		return true;
	}

	protected boolean doDelete() {
		SelectionRange range = getTextualViewer().getSelectionRange();
		if (!range.isEmpty())
			executeText(new TextRequest(TextRequest.REQ_REMOVE_RANGE, range), MODE_TYPING);
		else
			executeText(new TextRequest(TextRequest.REQ_DELETE, range, null,
					pendingMode == MODE_DELETE ? pendingCommand : null), MODE_DELETE);
		return true;
	}

	protected boolean doNewline(boolean lineBreak) {
		SelectionRange range = getTextualViewer().getSelectionRange();
		if (!range.isEmpty()) {
			// New lines never join a run.
			if (!executeText(new TextRequest(TextRequest.REQ_REMOVE_RANGE, range), MODE_NONE))
				return true;
			range = getTextualViewer().getSelectionRange();
			if (range == null || !range.isEmpty())
				return true;
		}
		executeText(new TextRequest(lineBreak ? TextRequest.REQ_BREAK : TextRequest.REQ_NEWLINE,
				range), MODE_NONE);
		return true;
	}

	/**
	 * Moves to the next or previous table cell; outside tables indents or outdents instead.
	 */
	protected boolean doTab(boolean backward) {
		GraphicalTextViewer viewer = getTextualViewer();
		SelectionRange range = viewer.getSelectionRange();
		TextLocation caret = range.getCaretLocation();
		CaretRequest search = new CaretRequest();
		search.setType(CaretRequest.TAB_BOUNDARY);
		search.isForward = !backward;
		search.where = caret;
		SearchResult result = new SearchResult();
		// A found location is the next or previous cell; none means the caret is outside a table.
		caret.part.getTextLocation(search, result);
		if (result.location != null) {
			clearPending();
			viewer.setSelectionRange(new SelectionRange(result.location, result.location, !backward,
					result.trailing));
			return true;
		}
		executeText(new TextRequest(backward ? TextRequest.REQ_OUTDENT : TextRequest.REQ_INDENT,
				range), MODE_NONE);
		return true;
	}

	/**
	 * Lets the edit policies move the range where typed text goes, and shows the moved range.
	 */
	protected SelectionRange adjustAnchor(SelectionRange range) {
		Request request = new Request(TextRequest.REQ_ADJUST_SELECTION_RANGE_ANCHOR);
		request.getExtendedData().put(TextRequest.DATA_SELECTION_RANGE_ANCHOR, range);
		// The command is not used; only the range put back in the extended data matters.
		getTextCommand(request, range.begin.part);
		SelectionRange adjusted = (SelectionRange) request.getExtendedData().get(
				TextRequest.DATA_SELECTION_RANGE_ANCHOR);
		// A policy keeping the same range object causes no extra selection change.
		if (adjusted != null && adjusted != range) {
			getTextualViewer().setSelectionRange(adjusted);
			return adjusted;
		}
		return range;
	}

	/**
	 * Asks the nearest part, from the given one up, that takes the request for its command.
	 */
	protected Command getTextCommand(Request request, EditPart start) {
		EditPart target = findTarget(request, start);
		return target == null ? null : target.getCommand(request);
	}

	private static EditPart findTarget(Request request, EditPart start) {
		// The first part that names a target wins, even if that target then gives no command.
		for (EditPart part = start; part != null; part = part.getParent()) {
			EditPart target = part.getTargetEditPart(request);
			if (target != null)
				return target;
		}
		return null;
	}

	/**
	 * The part that takes the request for the range: the nearest one from the range's begin up,
	 * or null.
	 */
	public static TextEditPart getTextTarget(SelectionRange range, Request request) {
		if (range == null)
			return null;
		EditPart target = findTarget(request, range.begin.part);
		return target instanceof TextEditPart ? (TextEditPart) target : null;
	}

	/**
	 * Executes the command for the request; a command that continues the current run only gets
	 * its appended edits executed. Returns false when there was nothing to execute.
	 */
	protected boolean executeText(TextRequest request, int mode) {
		Command command = getTextCommand(request, request.getSelectionRange().begin.part);
		if (command == null)
			return false;
		CommandStack stack = getDomain().getCommandStack();
		// The pending command coming back means the policy appended to it; only the appended edits
		// run, not the whole command again.
		if (command == pendingCommand && command instanceof AppendableCommand
				&& stack instanceof AppendableCommandStack) {
			((AppendableCommandStack) stack).executePending((AppendableCommand) command);
		} else {
			// canExecute is checked only for commands not yet on the stack.
			if (!command.canExecute())
				return false;
			stack.execute(command);
		}
		// It becomes pending only if it ended on top of the undo stack, which is what keeps the
		// stack listener from ending the run.
		if (command instanceof AppendableCommand && stack.getUndoCommand() == command) {
			pendingCommand = command;
			pendingMode = mode;
		} else {
			clearPending();
		}
		return true;
	}
}
