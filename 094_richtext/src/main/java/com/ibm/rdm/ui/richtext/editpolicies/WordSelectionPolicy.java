package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.gef.text.TextRequest;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * EditPolicy for adjusting a SelectionRange of a TextRequest.
 * 
 * Adjusts the SelectionRange so that the start is at the nearest previous
 * word boundary and the end at the nearest next word boundary.
 * 
 */
public class WordSelectionPolicy extends AbstractEditPolicy {

	/**
	 * Key under which this policy is installed on the host.
	 */
	public static final String KEY = "SelectionRangeAdjuster";
	
	/** 
	 * Adjusts selection requests if the ends are not at
	 * word boundaries by finding the nearest word boundary on either side.
	 */
	public Command getCommand(Request request) {
		if (TextRequest.REQ_ADJUST_SELECTION_RANGE == request.getType())
		{
			adjustSelectionRange(request);
		}
		
		return null;
	}

	/** 
	 * @return returns the host for this policy, or null if it doesn't understand
	 * the request type
	 */
	public EditPart getTargetEditPart(Request request) {
		// if it matches then return the host edit part, this policy's parent 
		if (TextRequest.REQ_ADJUST_SELECTION_RANGE == request.getType())
		{
			return getHost();
		}
		return null;
	}
	
	/**
	 * Changes the SelectionRange of the TextRequest to start at the nearest
	 * previous word boundary and end at the nearest next word boundary.
	 * 
	 * @param request
	 */
	void adjustSelectionRange(Request request) {
		// Both ends are searched with one request and one result object, so each search overwrites
		// the previous result.
		SelectionRange selectionRange = (SelectionRange) request.getExtendedData().get(TextRequest.DATA_SELECTION_RANGE);

        SearchResult searchResult = new SearchResult();
        CaretRequest cReq = new CaretRequest();

        TextLocation newBegin, newEnd;
		// Find the first word boundary after the begin
        cReq.setType(CaretRequest.WORD_BOUNDARY);
        // First search: the next word boundary forward from the begin.
        cReq.isInto = true;
        cReq.isForward = true;
        cReq.where = selectionRange.begin;
        selectionRange.begin.part.getTextLocation(cReq, searchResult);
        TextLocation textLocation = searchResult.location;                
        // No boundary after the begin leaves the request unchanged.
        if (searchResult.location == null)
        {   
        	return;
        }

        // Find the next word boundary after the end
        cReq.isForward = true;
        cReq.where = selectionRange.end;
        selectionRange.end.part.getTextLocation(cReq, searchResult);
        newEnd = searchResult.location;
        // No boundary after the end keeps the original end.
        if (newEnd == null)
        {
        	newEnd = selectionRange.end;
        }
        
        // If the next boundary after the begin is also the new end, the range sits within one word
        // gap and is left unchanged.
        if (textLocation.equals(newEnd))
            return;
        
        // The begin moves back to the previous word boundary; the trailing flag of the original
        // range is kept.
        cReq.isForward = false;
    	cReq.where = selectionRange.begin;
    	selectionRange.begin.part.getTextLocation(cReq, searchResult);
    	newBegin = searchResult.location;
    	// keep the original begin if no boundary was found
    	if (searchResult.location == null)
    	{
    		newBegin = selectionRange.begin;
    	}
    	request.getExtendedData().put(TextRequest.DATA_SELECTION_RANGE, new SelectionRange(newBegin, newEnd, selectionRange.isForward, selectionRange.trailing));
	}
}
