package com.ibm.rdm.gef.text;

import com.ibm.rdm.draw2d.text.CaretInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.UpdateListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Caret;

/**
 * A graphical viewer whose selection is a {@link SelectionRange} of text. It shows the range on its
 * text edit parts, draws the caret, and after a {@link TextCommand} is executed, undone or redone
 * on its command stack it shows the range the command gives.
 */
public class GraphicalTextViewer extends ScrollingGraphicalViewer {

	/**
	 * Null while nothing is selected.
	 */
	private SelectionRange selectionRange;

	/**
	 * The parts last given a selection, kept so the next change can clear the ones it no longer
	 * covers.
	 */
	private List<TextEditPart> selectedParts = Collections.emptyList();

	private Caret caret;

	private CommandStack commandStack;

	private final CommandStackEventListener stackListener = new CommandStackEventListener() {
		public void stackChanged(CommandStackEvent event) {
			Command command = event.getCommand();
			// Only text commands say which range to show, and a viewer whose widget is gone is not
			// updated at all.
			if (!(command instanceof TextCommand) || getControl() == null || getControl().isDisposed())
				return;
			SelectionRange range = null;
			// Other details, such as the PRE_ events, leave range null and change nothing.
			if (event.getDetail() == CommandStack.POST_EXECUTE)
				range = ((TextCommand) command).getExecuteSelectionRange(GraphicalTextViewer.this);
			else if (event.getDetail() == CommandStack.POST_UNDO)
				range = ((TextCommand) command).getUndoSelectionRange(GraphicalTextViewer.this);
			else if (event.getDetail() == CommandStack.POST_REDO)
				range = ((TextCommand) command).getRedoSelectionRange(GraphicalTextViewer.this);
			// A command may return null to keep the current selection.
			if (range != null)
				setSelectionRange(range);
		}
	};

	/**
	 * Places the caret again after every repaint, since the figures under it may have moved.
	 */
	private final UpdateListener caretUpdater = new UpdateListener() {
		public void notifyPainting(Rectangle damage, Map dirtyRegions) {
			updateCaret();
		}

		public void notifyValidating() {
		}
	};

	public SelectionRange getSelectionRange() {
		return selectionRange;
	}

	/**
	 * Shows the new range on the leaf parts it covers, clears it from the parts only the old range
	 * covered, moves the caret and tells the selection listeners. Null clears the selection.
	 */
	public void setSelectionRange(SelectionRange range) {
		selectionRange = range;
		List<TextEditPart> newParts = range == null ? Collections.<TextEditPart> emptyList() : range
				.getLeafParts();
		// the parts shown selected before, some of which the model may have removed meanwhile
		for (TextEditPart part : selectedParts) {
			if (!newParts.contains(part) && part.isActive())
				part.setSelection(-1, -1);
		}
		selectedParts = newParts;
		for (TextEditPart part : newParts) {
			// Only the first and last parts are partly selected; inner parts are selected whole.
			// range is not null here, since newParts is empty when it is.
			int start = part == range.begin.part ? range.begin.offset : 0;
			int end = part == range.end.part ? range.end.offset : part.getLength();
			// An empty slice clears the part: a begin at offset 5 of a 5-character part gives
			// start 5 and end 5.
			if (start < end)
				part.setSelection(start, end);
			else
				part.setSelection(-1, -1);
		}
		// Validation runs first so the caret is placed on laid-out figures; placing and scrolling
		// need a live control.
		if (getControl() != null && !getControl().isDisposed()) {
			getLightweightSystem().getUpdateManager().performValidation();
			updateCaret();
			revealCaret();
		}
		// Listeners are told even when the control is gone.
		fireSelectionChanged();
	}

	/**
	 * The selection range as the only element, or an empty selection.
	 */
	public ISelection getSelection() {
		if (selectionRange == null)
			return StructuredSelection.EMPTY;
		return new StructuredSelection(selectionRange);
	}

	/**
	 * The caret of the current range in absolute coordinates, or null.
	 */
	protected CaretInfo getCaretInfo() {
		if (selectionRange == null)
			return null;
		TextLocation location = selectionRange.getCaretLocation();
		// A part no longer active has no placement, so the caret is hidden.
		if (location.part == null || !location.part.isActive())
			return null;
		return location.part.getCaretPlacement(location.offset, selectionRange.trailing);
	}

	protected void updateCaret() {
		if (caret == null || caret.isDisposed())
			return;
		CaretInfo info = getCaretInfo();
		if (info == null) {
			caret.setVisible(false);
			return;
		}
		// One pixel wide and as tall as the line.
		caret.setBounds(info.getX(), info.getY(), 1, info.getHeight());
		// The placement itself decides whether the caret shows.
		caret.setVisible(info.isVisible());
	}

	/**
	 * Scrolls so that the caret is in view.
	 */
	protected void revealCaret() {
		CaretInfo info = getCaretInfo();
		FigureCanvas canvas = getFigureCanvas();
		if (info == null || canvas == null)
			return;
		// The caret is compared with the client area, so its coordinates are taken relative to the
		// visible part of the canvas.
		org.eclipse.swt.graphics.Rectangle client = canvas.getClientArea();
		Point view = canvas.getViewport().getViewLocation();
		int x = view.x, y = view.y;
		// Scrolls by just enough: a caret at y 390, 20 high, in a client area 400 high scrolls
		// down by 10.
		if (info.getY() < 0)
			y += info.getY();
		else if (info.getY() + info.getHeight() > client.height)
			y += info.getY() + info.getHeight() - client.height;
		// The caret's one-pixel column becomes the last visible one: x 500 in a width of 500
		// scrolls right by 1.
		if (info.getX() < 0)
			x += info.getX();
		else if (info.getX() >= client.width)
			x += info.getX() - client.width + 1;
		// An unchanged view location causes no scroll.
		if (x != view.x || y != view.y)
			canvas.scrollTo(x, y);
	}

	protected void hookControl() {
		super.hookControl();
		// The caret belongs to the control and stays hidden until a range gives it a place.
		caret = new Caret((Canvas) getControl(), SWT.NONE);
		caret.setVisible(false);
		getLightweightSystem().getUpdateManager().addUpdateListener(caretUpdater);
	}

	protected void unhookControl() {
		// Undoes hookControl in reverse order before the control is released.
		getLightweightSystem().getUpdateManager().removeUpdateListener(caretUpdater);
		if (caret != null && !caret.isDisposed())
			caret.dispose();
		// Null makes updateCaret do nothing until hookControl runs again.
		caret = null;
		super.unhookControl();
	}

	public void setEditDomain(EditDomain domain) {
		// Moves the listener from the old domain's stack to the new one, so only one stack drives
		// the selection.
		if (commandStack != null)
			commandStack.removeCommandStackEventListener(stackListener);
		super.setEditDomain(domain);
		// A null domain leaves no stack listened to.
		commandStack = domain == null ? null : domain.getCommandStack();
		if (commandStack != null)
			commandStack.addCommandStackEventListener(stackListener);
	}
}
