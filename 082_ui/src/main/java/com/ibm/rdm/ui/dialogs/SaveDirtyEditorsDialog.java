/*
 * Dialog that lists editors with check boxes, all checked at the start, and saves the checked ones
 * under a progress dialog when OK is pressed. Subclasses supply the candidates through the static
 * getEditors scan. It walks every workbench window and page and keeps editors whose Resource
 * adapter a GetEditorsHelper accepts. okPressed first lets the list dialog record the checked
 * items, then saves them one by one through save, which prefers a part's dirty saveables over the
 * part's own doSave.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class SaveDirtyEditorsDialog extends ListSelectionDialog
{

    public SaveDirtyEditorsDialog(Shell parentShell, IEditorPart[] dirtyEditors, String message)
    {
        super(parentShell, Arrays.asList(dirtyEditors), new IStructuredContentProvider()
        {
            // Holds the List last given to the viewer as input; inputChanged sets it.
            List fContents;

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
             */
            public Object[] getElements(Object inputElement)
            {
                // Elements are returned only when the viewer asks for the same List instance it
                // was given as input; any other input yields an empty array.
                if (fContents != null && fContents == inputElement)
                {
                    return fContents.toArray();
                }
                return new Object[0];
            }

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.IContentProvider#dispose()
             */
            public void dispose()
            {}

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers .Viewer, java.lang.Object, java.lang.Object)
             */
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
                // Input that is not a List clears the cache, so getElements then returns nothing.
                if (newInput instanceof List)
                {
                    fContents = (List)newInput;
                }
                else
                {
                    fContents = null;
                }
            }

        }, new LabelProvider()
        {
            @Override
            public Image getImage(Object element)
            {
                // The casts assume every element is an IEditorPart, which holds because the viewer
                // input is the constructor's editor array.
                return ((IEditorPart)element).getTitleImage();
            }

            @Override
            public String getText(Object element)
            {
                return ((IEditorPart)element).getTitle();
            }
        }, message);
        setTitle(RDMUIMessages.SaveAllDirtyEditorsDialog_title);
        // Every listed editor starts checked, so pressing OK without changes saves all of them.
        setInitialSelections(dirtyEditors);
    }

    @Override
    protected void okPressed()
    {
        // The superclass records the checked editors as the result and closes the dialog; the save
        // loop reads that result, so this call must come first.
        super.okPressed();
        // This guard makes result[0] below safe: with nothing checked, no progress dialog opens.
        if (getResult().length != 0)
        {
            try
            {
                // fork false keeps the saves on the UI thread that owns the editors; true lets the
                // user cancel.
                new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
                {

                    public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                             InterruptedException
                    {
                        Object[] result = getResult();
                        // The total work is the number of checked editors, one unit each. The
                        // first editor's title names the task at the start, and each editor
                        // replaces it below.
                        monitor.beginTask(NLS.bind(RDMUIMessages.SaveAllDirtyEditorsDialog_saving,
                                                   new String[] { ((IEditorPart)result[0]).getTitle() }),
                                          result.length);
                        for (Object o : result)
                        {
                            // Cancel is checked only between editors, so a save in progress
                            // finishes and the remaining editors are skipped.
                            if (monitor.isCanceled())
                            {
                                break;
                            }

                            IEditorPart part = (IEditorPart)o;

                            monitor.setTaskName(NLS.bind(
                                                         RDMUIMessages.SaveAllDirtyEditorsDialog_saving,
                                                         new String[] { part.getTitle() }));
                            try
                            {
                                save(part, monitor);
                            }
                            catch (CoreException e)
                            {
                                // A failed save is logged and the loop goes on to the next editor,
                                // which still counts one unit of work.
                                RDMPlatform.log("com.ibm.rdm.ui", e);
                            }
                            monitor.worked(1);
                        }
                    }

                });
            }
            catch (InvocationTargetException e)
            {
                // Failures of the runnable itself, or an interruption, are only logged; the dialog
                // has already closed.
                RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            }
            catch (InterruptedException e)
            {
                RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            }
        }
    }

    /**
     * Parts that expose saveables save only those active saveables that are dirty; other parts
     * save themselves as a whole. A CoreException from one saveable skips the part's remaining
     * saveables and propagates to the caller.
     */
    public static void save(IEditorPart part, IProgressMonitor monitor) throws CoreException
    {
        if (part instanceof ISaveablesSource)
        {
            for (Saveable s : ((ISaveablesSource)part).getActiveSaveables())
            {
                if (s.isDirty())
                {
                    s.doSave(monitor);
                }
            }
        }
        else
        {
            part.doSave(monitor);
        }
    }

    /**
     * With dirtyOnly true, each page's dirty editors are checked; otherwise every editor reference
     * is. Results follow window order, then page order, then each page's editor order, and an
     * empty array comes back when nothing matches.
     */
    protected static IEditorPart[] getEditors(boolean dirtyOnly, GetEditorsHelper geh)
    {

        List result = new ArrayList(0);
        IWorkbench workbench = RDMUIPlugin.getDefault().getWorkbench();

        for (IWorkbenchWindow window : workbench.getWorkbenchWindows())
        {
            for (IWorkbenchPage page : window.getPages())
            {

                IEditorPart[] editors;

                if (!dirtyOnly)
                {
                    IEditorReference[] editorReferences = page.getEditorReferences();
                    List<IEditorPart> editorList = new ArrayList<IEditorPart>();
                    for (IEditorReference ref : editorReferences)
                    {
                        // getEditor(false) does not create an editor that has not been
                        // instantiated yet; such references return null and are skipped.
                        IEditorPart editor = ref.getEditor(false);
                        if (editor != null)
                        {
                            editorList.add(editor);
                        }
                    }
                    editors = editorList.toArray(new IEditorPart[] {});
                }
                else
                {
                    editors = page.getDirtyEditors();
                }

                for (IEditorPart p : editors)
                {
                    // Editors that cannot adapt to Resource are never offered to the helper.
                    Object o = p.getAdapter(Resource.class);
                    if (o != null)
                    {
                        Resource r = (Resource)o;
                        if (geh.acceptEntry(r))
                        {
                            result.add(p);
                        }
                    }
                }
            }
        }
        return (IEditorPart[])result.toArray(new IEditorPart[result.size()]);
    }

    /**
     * Filter that subclasses supply; returning true keeps the editor in the result.
     */
    protected interface GetEditorsHelper
    {
        public boolean acceptEntry(Resource resource);
    }
}
