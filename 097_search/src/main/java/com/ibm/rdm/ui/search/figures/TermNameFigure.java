/*
 * Name figure whose navigateLink parses the stored resource link as an EMF URI and opens an editor
 * on it through EditorInputHelper.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;

public class TermNameFigure extends ResourceNameFigure
{
    public
    TermNameFigure(String text, String resourceLink)
    {
        super(text, resourceLink);
    }

    protected void
    navigateLink()
    {
        URI uri = URI.createURI(resourceLink);
        if (uri != null && uri != null)
            EditorInputHelper.openEditor(
                uri);
    }
}
