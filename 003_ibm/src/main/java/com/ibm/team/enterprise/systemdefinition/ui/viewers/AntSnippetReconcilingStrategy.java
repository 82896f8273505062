/*
 * A reconciling strategy that asks the viewer's snippet model to reparse on the UI thread whenever
 * the reconciler runs. Both reconcile variants ignore the region they are given, and the model's
 * own dirty flag decides whether any parsing takes place.
 */
package com.ibm.team.enterprise.systemdefinition.ui.viewers;

import com.ibm.team.enterprise.systemdefinition.ui.CommonDefUIPlugin;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.swt.widgets.Display;

/**
 * Reconciling strategy for the Ant snippet viewer.
 */
public class AntSnippetReconcilingStrategy implements IReconcilingStrategy {

    private AntSnippetViewer fViewer;

    public AntSnippetReconcilingStrategy(AntSnippetViewer viewer) {
        fViewer = viewer;
    }

    /**
     * The document is ignored because the model already tracks the viewer's document.
     */
    public void setDocument(IDocument document) {
    }

    /*
     * @see IReconcilingStrategy#reconcile(DirtyRegion, IRegion)
     */
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
        internalReconcile();
    }

    /*
     * @see IReconcilingStrategy#reconcile(IRegion)
     */
    public void reconcile(IRegion partition) {
        internalReconcile();
    }

    public static final int DELAY = 500;
    private void internalReconcile() {
        try {
            // The model is looked up on the reconciler thread, and its reconcile call is posted to
            // run later on the UI thread.
            final IAntSnippetClientModel model = fViewer.getModel();
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    model.reconcile();
                }
              });
        } catch (Exception e) {
        	CommonDefUIPlugin.log(e);
        }
    }

}
