/*
 * Mirrors the cell editor's value into a TextFigure while a direct edit runs, and puts back the
 * text captured at the first feedback when the edit is reverted. originalString carries that
 * captured text between showCurrentEditValue and revertOldEditValue.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * A live feedback direct edit policy
 *
 */
public abstract class LiveFeedbackDirectEditPolicy extends DirectEditPolicy {

    /**
     * Captured once per edit and null between edits.
     */
    private String originalString;
    private TextFigure fig;

    public LiveFeedbackDirectEditPolicy() {
        this(null);
    }

    /**
     * for friendly subtypes of DirectEditPolicy to call
     */
    public LiveFeedbackDirectEditPolicy(TextFigure fig) {
        this.fig = fig;
    }

    /**
     * A figure passed to the constructor wins; otherwise the host figure must be a TextFigure.
     */
    protected TextFigure getHostFigure() {
        if (fig != null) {
            return fig;
        } else {
            return (TextFigure) super.getHostFigure();
        }
    }

    protected void revertOldEditValue(DirectEditRequest request) {
        if (originalString != null) {
            TextFigure label = getHostFigure();
            label.setText(originalString);
            // Cleared so the next edit captures the figure's text again.
            originalString = null;
        }
    }

    protected void showCurrentEditValue(DirectEditRequest request) {
        TextFigure label = getHostFigure();
        if(originalString == null) {
			originalString = label.getText();
		}

        String text = request.getCellEditor().getValue().toString();
        // An empty value is shown as a single space instead of empty text.
        if(text.length() == 0)
			text = " "; //$NON-NLS-1$
        label.setText(text);
    }

}
