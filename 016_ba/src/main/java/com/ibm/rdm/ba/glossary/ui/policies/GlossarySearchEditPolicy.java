/*
 * Shows or hides a selection-style highlight on one glossary term in response to search requests.
 * showSourceFeedback reacts only to REQ_SEARCH requests and passes them to updateFeedback, which
 * reads the request's extended data to decide whether this host's term should be highlighted. One
 * TermSelectionFigure per policy is created lazily around the host figure and kept in the feedback
 * field. It is then added to or removed from the feedback layer on each search.
 */
package com.ibm.rdm.ba.glossary.ui.policies;

import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.figures.TermSelectionFigure;

import java.util.regex.Pattern;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * Edit policy for highlighting terms that match a glossary search.
 * 
 */
public class GlossarySearchEditPolicy extends GraphicalEditPolicy implements EditPolicy {

	protected TermSelectionFigure feedback = null;

	@Override
	public void showSourceFeedback(Request request) {
		if (GlossaryConstants.REQ_SEARCH.equals(request.getType())) {
			updateFeedback(request);
		}
	}
	
	protected void updateFeedback(Request request) {
		boolean showFeedback = false;
		
		// A missing or non-Boolean HIGLIGHT_ALL value counts as false, which falls through to
		// single-result mode.
		boolean highlightAll = Boolean.TRUE.equals(request.getExtendedData().get(GlossaryConstants.HIGLIGHT_ALL));
		if (highlightAll) {
			boolean lookInAllFlag = Boolean.TRUE.equals(request.getExtendedData().get(GlossaryConstants.LOOK_IN_ALL));
			Pattern searchPattern = (Pattern) request.getExtendedData().get(GlossaryConstants.SEARCH_PATTERN);
			
			GlossaryTermEditPart part = (GlossaryTermEditPart) getHost();
			Term term = part.getTerm();
			showFeedback = GlossaryUtil.matchesPattern(term, searchPattern, lookInAllFlag);
		} else { // highlight only the currently selected result
			GlossaryTermEditPart currentResult = (GlossaryTermEditPart) request.getExtendedData().get(GlossaryConstants.CURRENT_RESULT);
			// This is an identity comparison, so only the edit part that is the current result is
			// highlighted, and a null CURRENT_RESULT hides the feedback.
			showFeedback = currentResult == getHost();
		}

		if (showFeedback) {
			addFeedback(getFeedbackFigure());
		} else {
			removeFeedback(feedback);
		}
	}
	
	@Override
	protected void removeFeedback(IFigure feedbackFigure) {
		// Skips removal when no feedback figure exists yet or it is already detached, so hiding
		// twice is harmless.
		if (feedbackFigure != null && feedbackFigure.getParent() != null) {
			super.removeFeedback(feedbackFigure);
		}
	}

	protected IFigure getFeedbackFigure() {
		if (feedback == null) {
			createFeedbackFigure();
		}
		return feedback;
	}
	
	protected IFigure createFeedbackFigure() {
		feedback = new TermSelectionFigure(getHostFigure());
		addFeedback(feedback);
		return feedback;
	}
}
