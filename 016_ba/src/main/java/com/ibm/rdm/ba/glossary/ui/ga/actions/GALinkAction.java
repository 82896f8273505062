/*
 * Shared base for the glossary link actions. The final run copies the current selection into
 * range, begin_offset and end_offset, then calls doRun, which subclasses override. doWordSelect
 * can move those offsets onto the whole word around the caret when nothing is selected, and the
 * subclasses build their link edits over the stored offsets.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class GALinkAction extends AbstractLinkAction {

	/**
	 * Text that seeds the term search or the new term; subclasses write it in doRun and
	 * launchDialog.
	 */
	protected String initialSearchText;

	protected SelectionRange range;

	protected int begin_offset;

	protected int end_offset;

	public GALinkAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Gives the editor input's URI as a string only for a URIEditorInput in an editor part,
	 * otherwise null.
	 */
	protected String getResourceURL() {
		String resourceURL = null;
	    IWorkbenchPart wp = getWorkbenchPart();
	    if (wp instanceof IEditorPart) {
	        IEditorInput ei = ((IEditorPart) wp).getEditorInput();
	        if ((Object) ei instanceof URIEditorInput){
	        	resourceURL = ((URIEditorInput) (Object) ei).getURI().toString();
	        }
	    }
	    return resourceURL;
	}

	@Override
	public void setSelection(ISelection selection) {
		super.setSelection(selection);
	}
	
	/**
	 * this method gets the selection range of the whole word around the selected text
	 */
	protected String doWordSelect() {
		// get last part of word

		SearchResult result = new SearchResult ();
		// Starts from the caret end of the selection: the end for a forward selection, the begin
		// otherwise.
		TextLocation loc = range.isForward ? range.end : range.begin;
		result.location = loc;

		CaretRequest nextWord = new CaretRequest ();
		nextWord.setType (CaretRequest.WORD_BOUNDARY);
		nextWord.isForward = true;
		nextWord.where = result.location;
		result = new SearchResult ();

		loc.part.getTextLocation (nextWord, result);

		TextLocation wordEnd = result.location;
		// With no boundary ahead, the word is taken to end at the start point.
		if (wordEnd == null) {
			wordEnd = loc;
		}

		boolean isAfter = result.trailing;

		// get beginning part of word
		nextWord = new CaretRequest();
		nextWord.setType(CaretRequest.WORD_BOUNDARY);
		nextWord.isForward = false;
		nextWord.where = wordEnd;
		result = new SearchResult();
		// The second search runs backward from the word end to find the word's start.
		wordEnd.part.getTextLocation(nextWord, result);
		TextLocation wordBegin = result.location;

		if (wordBegin != null && wordEnd != null) {
			// select word
			SelectionRange wordBoundaryRange = new SelectionRange(wordBegin,
					wordEnd, true, isAfter);

			// Offsets change only for a non-empty word; otherwise the original selection offsets
			// stay.
			if (wordBoundaryRange.begin.offset < wordBoundaryRange.end.offset) {
				begin_offset = wordBoundaryRange.begin.offset;
				end_offset = wordBoundaryRange.end.offset;
			}

			return CopyTextAction.getSelectedText(wordBoundaryRange, ""); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}
	
	protected void initSelectionRange() {
		range = getSelectionRange();
		begin_offset = range.begin.offset;
		end_offset = range.end.offset;
	}
	
	public void doRun() {
		super.run();
	}
	
	/**
	 * Final, so every run refreshes the selection state before doRun reads it.
	 */
	public final void run() {
		initSelectionRange();
		doRun();
	}
	
}
