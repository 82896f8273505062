package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.ChangeImageString;
import com.ibm.rdm.ui.richtext.commands.ChangeString;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.spelling.SpellingMistake;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

/**
 * Action that replaces a spelling mistake with one suggested word, as a single undoable command
 * built from a removal edit followed by an insertion edit.
 */
public class FixSpellingAction extends Action {

	// the source spelling mistake data structure
    private SpellingMistake mistake;
    
    // the word to use for replacement
    private String replacementText;
    
    // the source editor
    private GraphicalTextViewer textViewer;
    
    /**
     * Constructor
     * @param sp the spelling mistake container. must be non-null
     * @param word the word to use for replacement. must be non-empty
     * @param viewer the source grahpical text viewer. 
     */
    public FixSpellingAction(SpellingMistake sp, String word, GraphicalTextViewer viewer) {
    	
    	// The viewer is not checked here, yet run() dereferences it, so a null viewer fails only
    	// when the action runs.
    	if (word == null || word.length() < 1 || sp == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	mistake = sp;
    	replacementText = word;
    	textViewer = viewer;

    	// use the word as the label of the action
    	setText(word);
    }
    
    
    /*
     * creates a command and pushes it on the stack for execution 
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {

    	// get the suggested range range from the mistake. this range would
    	// be used for undoing the edit
    	SelectionRange range = mistake.determineRange(textViewer);
    	
    	// make sure we have a valid range
    	if (range != null && range.isValid()) {
    	    
    	    // create a command with an undo range
    	    AppendableEditCommand cmd = new AppendableEditCommand(NLS.bind(Messages.FixSpellingAction_Fix_Spelling, mistake.getWord()));
    	    // The undo range is the mistake's range, so undo puts the selection back over the
    	    // original misspelled word.
    	    cmd.setUndoRange(range);
    	    
    	    // create a edits execution part to remove the mispeeled word from the source
    	    RemoveRange2 remove = new RemoveRange2((FlowLeaf) range.begin.part.getModel(), range.begin.offset, 
    	    		(FlowLeaf) range.end.part.getModel(), range.end.offset);
    	    
    	    // Removal comes first so that the viewer's selection collapses to the removal point,
    	    // which is where the replacement is then inserted.
    	    cmd.appendEdit(remove);
    	    
    	    // get the command stack
    	    CommandStack commandStack = textViewer.getEditDomain().getCommandStack();

    	    // execute the command
    	    commandStack.execute(cmd);
    		
    	    // in case there is word to add...
    		if (replacementText.length() > 0) {
        	    
        	    // assume that the document modification have caused the selection range to be the location of 
        	    // the removal and just in case assert that it is an empty range
   		    	range = textViewer.getSelectionRange();
   		    	// If the selection is not empty after the removal, nothing is inserted and the
   		    	// command is left as a removal only.
   		    	if (range != null && range.isEmpty()) {

   		    		// get the flow leaf; if its not valid then something went wrong
   		    		// but we deal with this anyway
   			    	FlowLeaf model = (FlowLeaf) range.begin.part.getModel();
			    	// Leaves other than TextRun and ImageType get no edit, so the replacement is
			    	// silently dropped for them.
			    	MiniEdit edit = null;
			    	
			    	// we have to determine the type of the flow leaf
			    	// to pick the edit that inserts the replacement string
		    		if (model instanceof TextRun) {
		    			edit = new ChangeString((TextRun) model, replacementText, range.begin.offset, false);
		    		}
		    		else if (model instanceof ImageType) {
		    			edit = new ChangeImageString((ImageType) model, replacementText, range.begin.offset, false);
		    		}
		    		
		    		// executePending runs the newly appended edit as part of the same command, so
		    		// one undo reverts both removal and insertion; this relies on the stack being
		    		// an AppendableCommandStack and throws ClassCastException otherwise.
		    		if (edit != null) {
		    		    
		    			// append the edit to the command and execute it
		    			cmd.appendEdit(edit);
			    		((AppendableCommandStack) commandStack).executePending(cmd);
			    	}
		    	}
    		}
    	}
    }

}
