package com.ibm.rdm.ui.search.actions;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

/**
 * An "Open With" entry: opens the selected artifact in the editor whose id getPreference()
 * gives. It is offered (enabled) only when that editor is installed.
 */
public abstract class AbstractOpenAction extends OpenArtifactAction {

    public AbstractOpenAction(IWorkbenchPart part, ISelectionProvider provider) {
        // isDefaultChecked() is called from this constructor. An override must not read fields of
        // its own subclass, because they are not yet assigned.
        super(part, provider, IAction.AS_RADIO_BUTTON);
        setChecked(isDefaultChecked());
    }

    /**
     * The id of the editor this action opens the artifact with.
     */
    protected abstract String getPreference();

    /**
     * Whether this entry is the checked one of the "Open With" choices.
     */
    protected boolean isDefaultChecked() {
        return false;
    }

    @Override
    protected boolean calculateEnabled() {
        // The editor registry returns null for an unknown id, so this entry is disabled when that
        // editor is not installed.
        return super.calculateEnabled()
                && PlatformUI.getWorkbench().getEditorRegistry().findEditor(getPreference()) != null;
    }

    @Override
    protected void open(URL url) {
        // The URL is converted to an EMF URI through its string form.
        org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
        IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
        EditorInputHelper.openEditor(window, uri, getPreference());
    }
}
