/*
 * Decides which objects the Team history view can show through this source and builds the page
 * that shows them. canShowHistoryFor accepts a workspace file only when its project's repository
 * provider adapts to a source of this same class. Any other object is accepted when it adapts to
 * AbstractHistoryViewInput. createPage hands that adapted input, or the original object if there
 * is none, to a HistoryPageHost that hosts a HistoryView.
 */
package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.repository.rcp.ui.parts.PartFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.history.HistoryPageSource;
import org.eclipse.team.ui.history.IHistoryPageSource;
import org.eclipse.ui.part.Page;

/**
 * = IHistoryPageSource for IFile and AbstractHistoryViewInput objects
 */
public class FilesystemHistoryPageSource extends HistoryPageSource {

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.team.ui.history.HistoryPageSource#canShowHistoryFor(java
     * .lang.Object)
     */
    @Override
    public boolean canShowHistoryFor(Object object) {
        // An adaptable object that yields a resource is judged as that resource, so a wrapper
        // around a file is checked as the file itself.
        if (object instanceof IAdaptable) {
            IResource resource = (IResource) ((IAdaptable) object).getAdapter(IResource.class);
            if (resource != null) {
                object = resource;
            }
        }
        if (object instanceof IFile) {
            IFile file = (IFile) object;
            // A file is decided here and never reaches the AbstractHistoryViewInput check below:
            // the answer is true only when its project's provider adapts to a
            // FilesystemHistoryPageSource.
            RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());
            Object hps = Adapters.getAdapter(provider, IHistoryPageSource.class);
            if (hps instanceof FilesystemHistoryPageSource) {
                return true;
            }
            return false;
        }
        if (Adapters.hasAdapter(object, AbstractHistoryViewInput.class)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.team.ui.history.HistoryPageSource#createPage(java.lang.Object
     * )
     */
    @Override
    public Page createPage(Object object) {
        // Falls back to the object itself when it has no AbstractHistoryViewInput adapter.
        AbstractHistoryViewInput input = (AbstractHistoryViewInput) Adapters.getAdapter(object,
                AbstractHistoryViewInput.class);
        if (input != null) {
            object = input;
        }
        return new HistoryPageHost(new PartFactory(HistoryView.class), object, this);
    }
}
