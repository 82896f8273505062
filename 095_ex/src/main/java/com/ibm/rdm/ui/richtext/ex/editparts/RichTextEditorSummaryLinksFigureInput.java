package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.header.figures.EditorSummaryLinksFigureInput;

import org.eclipse.ui.IEditorPart;

public class RichTextEditorSummaryLinksFigureInput extends EditorSummaryLinksFigureInput {

    /**
     * Creates the summary links figure input for the given editor using the
     * given element.
     * 
     * @param editorPart
     *            the part being shown
     * @param element
     *            the element being shown
     */
    public RichTextEditorSummaryLinksFigureInput(IEditorPart editorPart,
            Element element) {
        super(editorPart, element);
    }

    /**
     * Comments are tied to the id of the text's body, so the element must be a Text.
     */
    protected String getCommentingId() {
        return ((Text) getElement()).getBody().getId();
    }
}
