/*
 * Shows a set in a single-column table and reports the elements the user picks through an
 * IPartResult. Selection changes are copied into currentSelection, and the OK button is enabled
 * only while that list is not empty. OK and double-click report the current list. Cancel and
 * Escape report an empty list. Every one of these paths then closes the site.
 * doSetSelectionProvider moves the shared selection listener to another provider and resyncs the
 * stored selection.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.ButtonBar;
import com.ibm.team.repository.rcp.ui.internal.viewers.ControlUpdater;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableValue;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class SetWithListenersPart extends AbstractPart implements IRunnableWithSelection {
    /**
     * Holds the selected elements as a List; it starts empty, so OK begins disabled.
     */
    private WritableValue currentSelection = new WritableValue(Collections.EMPTY_LIST);
    /**
     * The outer result that receives the final choice.
     */
    private IPartResult result;
    private ISelectionProvider selectionProvider;
    /**
     * A single listener instance, so doSetSelectionProvider can remove it from the provider it was
     * added to.
     */
    private ISelectionChangedListener listener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            handleSelectionChanged(event.getSelection());
        }
    };

    /**
     * The message label is created only when msg is not null. The caller's flags are combined with
     * SWT.BORDER for the table.
     */
    public SetWithListenersPart(IControlSite site, ISetWithListeners nestedInput, IPartResult outerResult, String titleMsg, String msg, int flags) {
        super(site, outerResult);
        Composite parent = site.getParent();
        this.result = outerResult;
        if (msg != null) {
            Label msgLabel = new Label(parent, SWT.NONE);
            msgLabel.setText(msg);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(msgLabel);
        }
        SimpleTableViewer viewer = new SimpleTableViewer(site.getParent(), flags | SWT.BORDER, null, null).setProgressService(site);
        viewer.getTable().setLinesVisible(false);
        // Identity conversion: the single column shows each element as it is, under an empty
        // header.
        new ConvertColumn(viewer, "", -1, new IConversion() {
            public Object createAdapter(Object source) {
                return source;
            }
        }); //$NON-NLS-1$
        GridDataFactory.fillDefaults().grab(true, true).hint(300, 400).applyTo(viewer.getTable());
        viewer.getSelectionProvider().addSelectionChangedListener(listener);
        viewer.getTable().setHeaderVisible(false);
        viewer.setInput(nestedInput);
        // A double-click calls run on this part, which accepts the current selection just as OK
        // does.
        viewer.setDoubleClickHandler(this);
        site.setSelectionProvider(viewer.getSelectionProvider());
        ButtonBar buttons =
            new ButtonBar(parent, MessageDialogFactory.getChoicesForType(5), new IPartResult() {
                public void setResult(Object result) {
                    if (result == MessageDialogFactory.OKAY.getValue()) {
                        doOkay();
                    } else if (result == MessageDialogFactory.CANCEL.getValue()) {
                        doCancel();
                    }
                };
            });
        // Keeps the OK button enabled only when the list in currentSelection is not empty.
        new ControlUpdater() {
            protected void updateControl(Control theControl) {
                List sel = (List)currentSelection.getValue();
                theControl.setEnabled(!sel.isEmpty());
            }
        }.setControl(buttons.getButton(MessageDialogFactory.OKAY.getValue()));
        GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(buttons.getControl());
        // Escape pressed while traversing the parent cancels, which reports the empty list.
        parent.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                if (e.keyCode == SWT.ESC) doCancel();
            }
        });
        site.setDefaultButton(buttons.getButton(MessageDialogFactory.OKAY.getValue()));
        site.getNameable().setName(titleMsg);
        // Runs after all child controls exist so the generated grid layout includes the label,
        // table and buttons.
        GridLayoutFactory.fillDefaults().generateLayout(parent);
    }

    /**
     * Non-structured selections are ignored, so currentSelection keeps its previous list.
     */
    protected void handleSelectionChanged(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection)selection;
            currentSelection.setValue(ss.toList());
        }
    }

    /**
     * Detaches from the old provider before attaching to the new one. It then copies the new
     * provider's selection, or an empty selection when the new provider is null, so OK reflects
     * the new source at once.
     */
    protected void doSetSelectionProvider(ISelectionProvider newProvider) {
        if (selectionProvider != null) {
            selectionProvider.removeSelectionChangedListener(listener);
        }
        selectionProvider = newProvider;
        if (selectionProvider != null) {
            selectionProvider.addSelectionChangedListener(listener);
            handleSelectionChanged(selectionProvider.getSelection());
        } else {
            handleSelectionChanged(StructuredSelection.EMPTY);
        }
    }

    /**
     * Passes the stored list itself to the outer result, then closes the site.
     */
    private void doOkay() {
        result.setResult(currentSelection.getValue());
        getControlSite().close();
    }

    /**
     * Cancel reports an empty list rather than null, so the receiver can always treat the result
     * as a list.
     */
    private void doCancel() {
        result.setResult(Collections.EMPTY_LIST);
        getControlSite().close();
    }

    /**
     * Both arguments are ignored; the current selection is used instead.
     */
    public void run(Object selectedObject, Shell targetShell) {
        doOkay();
    }
}
