package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.properties.DiagramProperties;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.view.PropertySheetShell;
import com.ibm.rdm.ui.gef.icons.BaseIcons;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This action opens the properties for the selected diagram element
 * 
 *
 */
public class OpenPropertiesAction extends SelectionAction {

	/** the id of this action */
	public static final String EDIT_BA_PROPERTIES = "com.ibm.rdm.ba.ui.properties"; //$NON-NLS-1$
	
	/** the mini-icon for editing */
	public ImageDescriptor miniIcon;
	
	/** the actual properties widget */
	protected DiagramProperties properties;
	
	/**
	 * Creates an instance of this action using the supplied workbench part
	 * for a context
	 * 
	 * @param part	the part with which this action is associated
	 */
	public OpenPropertiesAction(IWorkbenchPart part) {
		super(part);	
		setId(EDIT_BA_PROPERTIES);
		setActionDefinitionId("org.eclipse.ui.file.properties"); //$NON-NLS-1$
		setText(Messages.OpenPropertiesAction_0);
		setToolTipText(Messages.OpenPropertiesAction_Tooltip_text);
		
		setImageDescriptor(BaseIcons.PROPERTIES);
		setDisabledImageDescriptor(BaseIcons.PROPERTIES_DISABLED);
		
		properties = new DiagramProperties(part);
	}

	/**
	 * Opens the properties page
	 */
	public void run() {
		if (!showPropertySheetView()) {
			openPropertySheetShell();
		}
	}
	
	/**
	 * Method opened the right type of properties widget
	 * dependent upon the UI.
	 */
	public void openPropertySheetShell(){
		
		// Assumes a selection exists, as calculateEnabled requires; only the first selected part
		// is used.
		GraphicalViewer viewer=getWorkbenchPart().getAdapter(GraphicalViewer.class);
		Control context =viewer.getControl();
		// Get the location of the selected figure
		IStructuredSelection selection =(IStructuredSelection)viewer.getSelection();
		GraphicalEditPart part=(GraphicalEditPart)selection.toArray()[0];
		IFigure figure=part.getFigure();
		Rectangle where = null;
		// Handle bounds, when the figure provides them, place the popup at the visible shape
		// rather than the full figure.
		if (figure instanceof HandleBounds)
			where = ((HandleBounds) figure).getHandleBounds().getCopy();
		else
			where = figure.getBounds().getCopy();
		// Figure coordinates become viewer control coordinates, then display coordinates for the
		// shell.
		figure.translateToAbsolute(where);
		Point abs = context.toDisplay(where.x, where.y);
		Rectangle displayRect=new Rectangle(abs.x, abs.y, where.width, where.height);
		PropertySheetShell.popupNear(properties, context, displayRect); 
	}
	
	/**
	 * If the property sheet view is open, just bring it to the top.
	 * 
	 * @return	true if the property sheet was visible, false otherwise
	 */
	private boolean showPropertySheetView() {
		// Returns true only when the property sheet view is already open on the active page.
		IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
		if( window != null) {
			IWorkbenchPage page = window.getActivePage();
			if( page != null ) {
				IViewPart propertySheet = page.findView("org.eclipse.ui.views.PropertySheet"); //$NON-NLS-1$
				if( propertySheet != null ) {
					page.activate(propertySheet);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * False on an empty selection, or when the first item's notation View has no semantic element;
	 * true for everything else, including non-View models.
	 */
	protected boolean calculateEnabled() {	
		GraphicalViewer viewer=getWorkbenchPart().getAdapter(GraphicalViewer.class);

		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		
		if(selection.isEmpty())
			return false;
		EditPart part =(EditPart)selection.toArray()[0];
		if(part!=null){
			Object obj=part.getModel();
			if(obj!=null&&obj instanceof View){

				Element element=(Element)((View)obj).getElement();
				if(element==null)
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Clears the references held by this action after the superclass disposes.
	 */
	public void dispose() {
	    super.dispose();
	    setWorkbenchPart(null);
	    setSelectionProvider(null);
	    miniIcon = null;
	    properties = null;
	}

}
