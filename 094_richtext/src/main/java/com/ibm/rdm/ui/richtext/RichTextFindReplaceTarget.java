/*
 * Runs find and replace over a rich-text document by matching a literal pattern against the
 * flattened DocumentString and mapping each hit back to edit parts in the viewer. findString keeps
 * one Matcher between calls and selects each hit through selectRangeFromMatcher. That method also
 * stores the selection object in cachedRange. replaceSelection acts only while the viewer still
 * holds that exact object, so a replace must follow a find with no selection change in between.
 */
package com.ibm.rdm.ui.richtext;

import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.impl.DocumentString;
import com.ibm.rdm.ui.gef.find.IFindReplaceTarget;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.ChangeImageString;
import com.ibm.rdm.ui.richtext.commands.ChangeString;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichTextFindReplaceTarget implements IFindReplaceTarget {

	protected DocumentString document;
	protected Matcher matcher;
	protected GraphicalTextViewer viewer;
	protected SelectionRange cachedRange;
	protected String status;

	public RichTextFindReplaceTarget(DocumentString sequence, GraphicalTextViewer viewer) {
		this.document = sequence;
		this.viewer = viewer;
	}
	
	public void clearSelection() {
		status = ""; //$NON-NLS-1$
		cachedRange = null;
		TextLocation loc = viewer.getSelectionRange().begin;
		viewer.setSelectionRange(new SelectionRange(loc, loc, true, true));
	}

	public boolean findString(String findString, boolean searchForward, boolean matchCase) {
		int searchOffset = 0;
		setStatus(""); //$NON-NLS-1$
		SelectionRange currentRange = viewer.getSelectionRange();
		if (currentRange != null) {
			// Converts the caret's offset within its part to an absolute offset in the whole
			// document, which is what the matcher indexes.
			searchOffset = ((FlowType)currentRange.begin.part.getModel()).translateToAbsolute(currentRange.begin.offset);
		}
		// LITERAL makes characters such as "." or "*" match themselves. Case-insensitive searches
		// add UNICODE_CASE so that non-ASCII letters also fold.
		int patternFlags = Pattern.LITERAL | (matchCase ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		if (matcher != null && matcher.pattern().pattern().equals(findString) &&
			matcher.pattern().flags() == patternFlags) {
			// When the same search is repeated while a hit is selected, the search steps one past
			// that hit's start, so a selected match at 10 resumes at 11 instead of finding itself
			// again.
			if (searchForward && !currentRange.isEmpty()) {
				searchOffset ++;
			}
		} else {
			matcher = Pattern.compile(findString, patternFlags).matcher(document);
		}
		if (searchForward) {
			boolean found = matcher.find(searchOffset);
			// If there is no hit after the caret, the search restarts from offset 0 and reports
			// the wrap. A search that began at offset 0 has already covered the whole document.
			if (!found && searchOffset > 0) {
				matcher.reset();
				found = matcher.find();
				setStatus(Messages.RichTextFindReplaceTarget_End_Of_Page);
			}
			if (found) {
				selectRangeFromMatcher();
				return true;
			}
		} else {
			boolean found = matcher.find(0);
			int resultOffset = -1;
			if (found) {
				// If even the first match ends after the caret, nothing lies behind it, so the
				// search wraps by treating the document end as the caret.
				if (matcher.start() + matcher.group().length() > searchOffset) {
					searchOffset = document.length();
					setStatus(Messages.RichTextFindReplaceTarget_Top_Of_Page);
				} 
				// Keeps the start of the last match ending at or before the caret, then moves the
				// matcher back to it. Example: searching "abcabc" for "bc" with the caret at 4,
				// the match ending at 3 is kept and the one ending at 6 stops the loop, so 1..3 is
				// selected.
				while (matcher.start() + matcher.group().length() < (searchOffset + 1)) {
					resultOffset = matcher.start();
					found = matcher.find();
					if (!found) break;
				}
				matcher.find(resultOffset);
				selectRangeFromMatcher();

				return true;
			} 
		}
		clearSelection();
		setStatus(Messages.RichTextFindReplaceTarget_Phrase_Not_Found);
		return false;
	}

	public String getStatus() {
		return status;
	}

	public void highlightAll(String findString, boolean matchCase) {
	}

	public boolean isEditable() {
		return true;
	}

	public void replaceSelection(String replaceText) {
		// This is a reference comparison: any selection change since the find, even to the same
		// text, makes replace do nothing.
		if (cachedRange != null && viewer.getSelectionRange() == cachedRange) {
			assert !cachedRange.isEmpty();
			AppendableEditCommand cmd = new AppendableEditCommand(Messages.RichTextFindReplaceTarget_Replace_Text);
			cmd.setUndoRange(cachedRange);
			RemoveRange2 remove = new RemoveRange2((FlowLeaf) cachedRange.begin.part.getModel(), cachedRange.begin.offset, (FlowLeaf) cachedRange.end.part.getModel(), cachedRange.end.offset);
			cmd.appendEdit(remove);
			viewer.getEditDomain().getCommandStack().execute(cmd);
			// The removal runs first and leaves an empty selection where the text was, which is
			// where the new text goes. The insertion is appended to the same command, so removal
			// and insertion stay in one command. Text is inserted only into a TextRun or
			// ImageType; otherwise only the removal stands.
			if (replaceText.length() > 0) {
				SelectionRange range = viewer.getSelectionRange();
				if (range != null) {
					assert range.isEmpty();
					FlowLeaf model = (FlowLeaf)range.begin.part.getModel();
					MiniEdit edit = null;
					if (model instanceof TextRun) {
						edit = new ChangeString((TextRun) model, replaceText, range.begin.offset, false);
					} else if (model instanceof ImageType) {
						edit = new ChangeImageString((ImageType) model, replaceText, range.begin.offset, false);
					}
					if (edit != null) {
						cmd.appendEdit(edit);
						((AppendableCommandStack) viewer.getEditDomain().getCommandStack()).executePending(cmd);
					}
				}
			}
		}
		// cachedRange is cleared in every case, so a second replace needs a new find first.
		cachedRange = null;
	}

	private void selectRangeFromMatcher() {
		TextLocation startLoc = null;
		TextLocation endLoc = null;
		int startOffset = matcher.start();
		int endOffset = matcher.end();
		ModelLocation start = document.mapToModel(startOffset, true);
		// The start and end are mapped with opposite flags. Each location is used only if its part
		// is registered and its offset fits the part's length. The selection and cachedRange
		// change only when both locations are usable.
		ModelLocation end = document.mapToModel(endOffset, false);
		TextEditPart part = null;
		if (start != null) {
			part = (TextEditPart)viewer.getEditPartRegistry().get(start.model);
			if (part != null && start.offset <= part.getLength()) {
				startLoc = new TextLocation(part, start.offset);
			}
		}
		part = null;
		if (end != null) {
			part = (TextEditPart)viewer.getEditPartRegistry().get(end.model);
			if (part != null && end.offset <= part.getLength()) {
				endLoc = new TextLocation(part, end.offset);
			}
		}
		if (startLoc != null && endLoc != null) {
			cachedRange = new SelectionRange(startLoc, endLoc, true, true);
			viewer.setSelectionRange(cachedRange);
		}
	}

	protected void setStatus(String message) {
		status = message;
	}

	public boolean supportsHighlight() {
		return false;
	}
}
