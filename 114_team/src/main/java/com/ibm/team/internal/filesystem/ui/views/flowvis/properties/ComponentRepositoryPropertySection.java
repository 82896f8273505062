/*
 * Shows a property-sheet tab with a caption and the formatted name date of a selected component
 * edit part. setInput stores the edit part. aboutToBeShown registers this section as an Observer
 * on the part's model and aboutToBeHidden removes it, so the label follows model changes only
 * while the tab is shown. refresh reads the date directly, while update reacts only to NAME_DATE
 * notifications. observedModel is the shared state that tells setInput whether a registration is
 * active and must move to the new model.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.properties;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.ComponentEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowVisEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Component;

import java.text.DateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ComponentRepositoryPropertySection extends AbstractPropertySection implements Observer {
    private Label nameFetch;
    private ComponentEditPart componentEditPart;
    /**
     * The model this section is registered on, or null when not registered. It is non-null only
     * between aboutToBeShown and aboutToBeHidden.
     */
    private Component observedModel;

    public ComponentRepositoryPropertySection() {
    }

    @Override
    public void aboutToBeHidden() {
        // The null check makes hiding before showing, or hiding twice, do nothing.
        if (observedModel != null) {
            observedModel.deleteObserver(this);
            observedModel = null;
        }
    }
    
    /**
     * Registers on the model of whichever edit part setInput last stored. If the input changes
     * while shown, the observer moves to the new model.
     */
    @Override
    public void aboutToBeShown() {
        // Needs setInput to have stored an edit part first.
        observedModel = componentEditPart.getModel2();
        observedModel.addObserver(this);
    }
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
       // Runs first so that getWidgetFactory has a page to return a factory from.
       super.createControls(parent, tabbedPropertySheetPage);
       TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();
       Composite mainComposite = widgetFactory.createComposite(parent);
       
       widgetFactory.createLabel(mainComposite, Messages.ComponentRepositoryPropertySection_0);
       
       nameFetch = widgetFactory.createLabel(mainComposite, ""); //$NON-NLS-1$
       // Grabbing horizontal space lets the date label take the width left after the caption.
       GridDataFactory.fillDefaults().grab(true, false).applyTo(nameFetch);
       
       // Two columns put the caption and the date on one row.
       GridLayoutFactory.fillDefaults().margins(6, 6).spacing(5, 4).numColumns(2).generateLayout(mainComposite);
    }
    
    @Override
    public void refresh() {
        Component component = componentEditPart.getModel2();
        setDate(nameFetch, component.getNameDate());
    }
    
    /**
     * A null date clears the label.
     */
    private void setDate(Label label, Date date) {
        if (date != null) {
            // getDateTimeInstance formats in the default locale's default date and time style.
            label.setText(DateFormat.getDateTimeInstance().format(date));
        } else {
            label.setText(""); //$NON-NLS-1$
        }
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection sSelection = (IStructuredSelection) selection;
            Object input = sSelection.getFirstElement();
            if (input instanceof ComponentEditPart) {
                componentEditPart = (ComponentEditPart) input;
                // Moving the registration happens only while one is active. When hidden, only the
                // edit part is stored, and aboutToBeShown registers on its model later.
                if (observedModel != null) {
                    observedModel.deleteObserver(this);
                    observedModel = componentEditPart.getModel2();
                    observedModel.addObserver(this);
                }
            } else {
                // Any other element type is rejected, and its class name becomes the exception
                // message.
                throw new IllegalArgumentException(input.getClass().toString());
            }
        } else {
            throw new IllegalArgumentException(selection.getClass().toString());
        }
    }
    
    public void update(Observable o, Object arg) {
        if (o instanceof Component) {
            Component component = (Component) o;
            // getArg turns the notification argument into a property id; a null result skips
            // handling.
            Component.PropertyId id = FlowVisEditPart.getArg(Component.PropertyId.class, arg);
            if (id != null) {
                switch (id) {
                // Only a name-date change rewrites the label; every other property id is ignored.
                case NAME_DATE:
                    setDate(nameFetch, component.getNameDate());
                    break;
                default:
                    break;
                }
            }
        }
    }

}
