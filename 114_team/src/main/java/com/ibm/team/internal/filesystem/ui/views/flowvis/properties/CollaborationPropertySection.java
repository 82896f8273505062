/*
 * Shows a property-sheet tab for a selected collaboration edit part, with labels for its source
 * and target and check boxes for whether it is the default flow and the current flow. setInput
 * stores the edit part that refresh and both listeners later read, so it must run before either of
 * them. refresh copies the model's values into the widgets. Toggling a box compares the box with
 * the model and, only when they differ, executes a command on the command stack reached through
 * the source's diagram instead of changing the model directly.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.properties;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetCurrentTargetCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetDefaultTargetCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.CollaborationEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class CollaborationPropertySection extends AbstractPropertySection {
    /**
     * Set by setInput; read by refresh and by both check-box listeners on each click.
     */
    private CollaborationEditPart collaborationEditPart;
    /**
     * Filled by refresh with the toString of the model's source; the target label below gets the
     * target's.
     */
    private Label source;
    private Label target;
    /**
     * The two check boxes mirror the model's current-flow and default-flow flags each time refresh
     * runs.
     */
    private Button currentFlow;
    private Button defaultFlow;

    public CollaborationPropertySection() {
    }

    /**
     * No observer is registered when the tab is shown or hidden, so the widgets change only when
     * refresh is called.
     */
    @Override
    public void aboutToBeHidden() {
    }
    
    @Override
    public void aboutToBeShown() {
    }
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
       // The base method must run first because getWidgetFactory returns the factory of the page
       // it records.
       super.createControls(parent, tabbedPropertySheetPage);
       TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();
       Composite mainComposite = widgetFactory.createComposite(parent);
       
       // Holds caption/value label pairs that are laid out beside each other.
       Composite endsComposite = widgetFactory.createComposite(mainComposite);
       
       widgetFactory.createCLabel(endsComposite, Messages.CollaborationPropertySection_0);
       source = widgetFactory.createLabel(endsComposite, ""); //$NON-NLS-1$
       widgetFactory.createCLabel(endsComposite, Messages.CollaborationPropertySection_2);
       target = widgetFactory.createLabel(endsComposite, ""); //$NON-NLS-1$
       
       // Two columns put each caption label on the same row as its value label.
       GridLayoutFactory.fillDefaults().spacing(5, 4).numColumns(2).generateLayout(endsComposite);
       
       defaultFlow = widgetFactory.createButton(mainComposite, Messages.CollaborationPropertySection_4, SWT.CHECK); 
       defaultFlow.addSelectionListener(new SelectionListener() {
        
        public void widgetSelected(SelectionEvent e) {
            Collaboration collaboration = collaborationEditPart.getModel2();
            // By the time this runs, the click has already changed the box. Comparing it with the
            // model means a command runs only on a real change, and nothing runs when they already
            // agree.
            boolean makeDefault = defaultFlow.getSelection();
            boolean isDefault = collaboration.isDefaultFlow();
            if (makeDefault && !isDefault) {
                // Setting the source's default target to this collaboration's target is what makes
                // this collaboration the default flow.
                collaboration.getSource().getDiagram().getUtil().getCommandStack().execute(
                        new SetDefaultTargetCommand(collaboration.getSource(), collaboration.getTarget()));
            } else if (!makeDefault && isDefault) {
                // Unchecking passes null, which clears the source's default target rather than
                // moving it to another target.
                collaboration.getSource().getDiagram().getUtil().getCommandStack().execute(
                        new SetDefaultTargetCommand(collaboration.getSource(), null));
            }
        }
        
        // Check boxes react only through widgetSelected.
        public void widgetDefaultSelected(SelectionEvent e) {}
       });
       
       currentFlow = widgetFactory.createButton(mainComposite, Messages.CollaborationPropertySection_5, SWT.CHECK);
       currentFlow.addSelectionListener(new SelectionListener() {
        
        public void widgetSelected(SelectionEvent e) {
            Collaboration collaboration = collaborationEditPart.getModel2();
            // Same pattern as the default-flow box, but it uses SetCurrentTargetCommand for the
            // current flow.
            boolean makeCurrent = currentFlow.getSelection();
            boolean isCurrent = collaboration.isCurrentFlow();
            if (makeCurrent && !isCurrent) {
                collaboration.getSource().getDiagram().getUtil().getCommandStack().execute(
                        new SetCurrentTargetCommand(collaboration.getSource(), collaboration.getTarget()));
            } else if (!makeCurrent && isCurrent) {
                collaboration.getSource().getDiagram().getUtil().getCommandStack().execute(
                        new SetCurrentTargetCommand(collaboration.getSource(), null));
            }
        }
        
        public void widgetDefaultSelected(SelectionEvent e) {}
       });
       
       // No column count is given, so the ends composite and both check boxes stack in one column.
       // generateLayout also assigns grid data to each child.
       GridLayoutFactory.fillDefaults().margins(6, 6).spacing(5, 4).generateLayout(mainComposite);
       
    }
    
    @Override
    public void refresh() {
        source.setText(collaborationEditPart.getModel2().getSource().toString());
        target.setText(collaborationEditPart.getModel2().getTarget().toString());
        // Re-reading both flags here brings the boxes back in line with the model after a command
        // has run, whenever refresh is called again.
        defaultFlow.setSelection(collaborationEditPart.getModel2().isDefaultFlow());
        currentFlow.setSelection(collaborationEditPart.getModel2().isCurrentFlow());
        // The source label's parent is the ends composite. Packing it resizes the composite so
        // that longer source or target text fits.
        source.getParent().pack();
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        // The base class records the part and selection before this section validates them.
        super.setInput(part, selection);
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection sSelection = (IStructuredSelection) selection;
            // Only the first selected element is used; any further elements are ignored.
            Object input = sSelection.getFirstElement();
            if (input instanceof CollaborationEditPart) {
                collaborationEditPart = (CollaborationEditPart) input;
            } else {
                // Any other element type is rejected, and its class name becomes the exception
                // message.
                throw new IllegalArgumentException(input.getClass().toString());
            }
        } else {
            throw new IllegalArgumentException(selection.getClass().toString());
        }
    }

}
