/*
 * Offers glossary content assist in a rich text editor. doRun takes the selected text, or the text
 * of an anchor already under the selection, and launchInfoControl opens a
 * ContentAssistResultsInfoControl popup below the caret, seeded with that text and the document's
 * URL. The popup reports back only when it is disposed: the dispose listener copies its descriptor
 * into result and calls processAnchor, which inserts or retargets a link as one undoable command.
 * The anchor field, and the range and offsets set by GALinkAction.run, must still describe the
 * selection when the popup closes.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.ContentAssistResultsInfoControl;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.actions.ContentAssistAction;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.ChangeAnchorText;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.actions.SetFeature;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens a results window with content assist results after selecting text in a rich text field
 */
public class ContentAssistTermAction extends GALinkAction implements ContentAssistAction {

	private ContentAssistResultsInfoControl resultsControl;
	
	/**
	 * Chosen link target; it is reset to an empty descriptor at each launch, so closing the popup
	 * without a choice leaves uri null and processAnchor does nothing.
	 */
	AbstractLinkAction.AnchorDescriptor result;
	
	/**
	 * Anchor that doRun found under the selection, or null; processAnchor uses it to choose
	 * between inserting a new link and editing this one.
	 */
	private Anchor anchor;
	
	public ContentAssistTermAction(IWorkbenchPart part) {
		super(part);
	}

	protected void launchInfoControl(String selectedText) {
		result = new AbstractLinkAction.AnchorDescriptor(null, null);
		String initialSeachText = selectedText;
		URL resourceURL = null;
		// An empty selection falls back to the text from the start of the word up to the caret,
		// and that step also moves begin_offset and end_offset onto it.
		if(initialSeachText.equalsIgnoreCase("")) //$NON-NLS-1$
			initialSeachText = doWordSelect();
	
		// The document URI comes from the model behind the start of the selection; it drives the
		// edit check and becomes the popup's URL.
		URI documentURI = ((EObject) range.begin.part.getModel ()).eResource ().getURI ();

		// check if editable
		if (!EditorUtil.calculateEditable (documentURI)) {
			EditorUtil.notifyEditNotAllowed ();
			return;
		}
		
		
		try {
			resourceURL = new URL(documentURI.toString ());
		} catch (MalformedURLException e) {
			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle(). getSymbolicName(), e);
			return;
		}
		
	    // set the location for the info control window
		TextLocation l = range.getCaretLocation();
	    CaretInfo info = l.part.getCaretPlacement(l.offset, range.trailing);
	    Control control = l.part.getParent().getViewer ().getControl();
	    // Converts the caret's bottom edge (y plus height) to display coordinates, so the popup
	    // opens just below the text line.
	    Point p = control.toDisplay(info.getX(), info.getY()+info.getHeight());

		resultsControl = new ContentAssistResultsInfoControl(l.part.getViewer().getControl ().getShell (), initialSeachText, resourceURL);
		resultsControl.setLocation(p);
        resultsControl.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AbstractLinkAction.AnchorDescriptor temp = resultsControl.getDescriptor();
				// A null descriptor keeps the empty one set at launch, so processAnchor skips the
				// edit.
				if (temp != null)
					result = temp;
				processAnchor();
			}			
        });
        resultsControl.open();
	}

	protected void init() {
		init(this);
	}

	public IAction init(IAction action) {
		action.setId("com.ibm.rdm.ui.contentAssist"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.ui.contentAssist"); //$NON-NLS-1$
		return action;
	}

	
	/**
	 * With no existing anchor, wraps begin_offset..end_offset in a new anchor; otherwise changes
	 * the anchor's href and, when a description came back, its text. The saved selection becomes
	 * the undo range.
	 */
	void processAnchor() {
		
		if (result.uri != null) {

			NonAppendingEditCommand command = null;
			if (anchor == null) {
				command = new NonAppendingEditCommand(
						Messages.CreateHyperlink);
				InsertAnchor edit = new InsertAnchor(
						(FlowLeaf) range.begin.part.getModel(), begin_offset,
						(FlowLeaf) range.end.part.getModel(), end_offset,
						result.uri, result.description, result.relation);
				command.appendEdit(edit);
			} else {
				command = new NonAppendingEditCommand(
						Messages.EditHyperlink); //$NON-NLS-1$
				SetFeature edit = new SetFeature(
						"Change Link",anchor, RichtextPackage.Literals.ANCHOR__HREF, result.uri); //$NON-NLS-1$
				command.appendEdit(edit);
				if (result.description != null)
					command.appendEdit(new ChangeAnchorText(anchor,
							result.description));
			}

			command.setUndoRange(range);
			execute(command);
		}
	}


	@Override
	public void doRun() {
		// Parts of a multi-part selection are joined with spaces; an anchor under the contracted
		// range takes precedence, and its own text is searched instead.
		String text = CopyTextAction.getSelectedText(range, RDMConstants.SPACE);
		anchor = findSelectedAnchor(range.getContracted());
		if (anchor != null) {
			text = anchor.getText();
		}
		launchInfoControl(text);
	}

	@Override
	protected AnchorDescriptor launchDialog(URI currentUri, String initialText) {		
		return null;
	}	
	
	/**
	 * Word select the first time if the user right clicks without anything being selected
	 */
	@Override
	protected String doWordSelect() {
		// get first part of word
		TextLocation loc = range.getCaretLocation();
		boolean isAfter = range.trailing;
		
		// Searches only backward from the caret, so the text taken ends at the caret rather than
		// at the end of the word.
		CaretRequest nextWord = new CaretRequest ();
		nextWord.setType (CaretRequest.WORD_BOUNDARY);
		nextWord.isForward = false;
		nextWord.where = loc;
		SearchResult result = new SearchResult();
		loc.part.getTextLocation (nextWord, result);
		TextLocation wordBegin = result.location;
		
		if (wordBegin != null && loc != null){			
			// select word
			
			SelectionRange wordBoundaryRange = new SelectionRange(wordBegin, loc, true, isAfter);
			// Offsets move only for a non-empty word; the text is returned either way.
			if(wordBoundaryRange.begin.offset < wordBoundaryRange.end.offset) {
				begin_offset = wordBoundaryRange.begin.offset;
				end_offset = wordBoundaryRange.end.offset;
			}
			
			return CopyTextAction.getSelectedText(wordBoundaryRange, ""); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

}
