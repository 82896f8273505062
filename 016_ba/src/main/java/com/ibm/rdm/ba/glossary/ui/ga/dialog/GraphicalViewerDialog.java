/*
 * Provides a resizable status dialog whose main content is a GEF scrolling graphical viewer.
 * Subclasses supply the controls placed above the viewer, the edit part factory and the model
 * contents. createDialogArea runs those hooks in order, and configureGraphicalViewer then wires
 * the canvas, root, selection manager, edit domain, factory and contents. The single-selection
 * flag and the modal flag only take effect if they are set before the dialog area or the shell is
 * created.
 */
package com.ibm.rdm.ba.glossary.ui.ga.dialog;

import com.ibm.rdm.ba.glossary.ui.editor.EMFHeaderViewerRoot;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class GraphicalViewerDialog extends StatusDialog {
	
	/**
	 * Keeps at most one edit part selected, whether the user clicks a part or code sets the
	 * selection.
	 */
	protected static class SingleSelectionManager extends SelectionManager{
		public SingleSelectionManager() {
			super();
		}
		
		/**
		 * Clearing the selection first means an appended part replaces the current selection
		 * instead of joining it.
		 */
		public void appendSelection(EditPart editpart){
			deselectAll();
			super.appendSelection(editpart);
		}
		
		/**
		 * A selection that is not structured is ignored. A structured one with more than one
		 * element is cut down to its first element, so a selection of three parts becomes just the
		 * first.
		 */
		public void setSelection(ISelection newSelection) {
			if (!(newSelection instanceof IStructuredSelection))
				return;
				
			IStructuredSelection structuredSelection = (IStructuredSelection) newSelection;
			if (structuredSelection.size() > 1) {
				structuredSelection = new StructuredSelection(structuredSelection.getFirstElement());
			}
			
			super.setSelection(structuredSelection);					
		}
	}
	
	protected GraphicalViewer graphicalViewer = null;
	
	protected boolean isSingleSelection=false;
	
    public GraphicalViewerDialog(Shell parentShell) {
        super(parentShell);
        // Adds resizing to the inherited shell style so the viewer can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
	@Override
	protected Control createDialogArea(Composite parent) {
		// The subclass controls are created before the viewer, so they come before it in the
		// area's layout.
		Composite dialogArea = (Composite)super.createDialogArea(parent);
	
		preconfigureDialogArea(dialogArea);
		createGraphicalViewer(dialogArea);
		
		return dialogArea;
	}
	
    public boolean isModal()
    {
    	if ( (getShellStyle()  & SWT.APPLICATION_MODAL) != 0 )
    		return true;
    	return false;
    }
    
    /**
     * Only changes the stored style bits, which JFace applies when the shell is created. Calling
     * this after the dialog is open has no visible effect.
     */
    public void setModal(boolean modal)
    {
    	if (modal == true)
    	{
    		setShellStyle( getShellStyle() | SWT.APPLICATION_MODAL );
    	} else {
    		setShellStyle( getShellStyle() & ~SWT.APPLICATION_MODAL );
    	}
    }
	
	protected abstract void preconfigureDialogArea(Composite parent);
	
	public void create() {
		super.create();
		// Runs validation once after all controls exist, so the initial status reflects the
		// starting contents.
		validate();
	}
	
	protected void createGraphicalViewer(Composite parent) {
		GraphicalViewer viewer = new ScrollingGraphicalViewer();
		// The control has to exist before configuration, because configureGraphicalViewer casts it
		// to a FigureCanvas.
		viewer.createControl(parent);
		
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
	}
	
	protected void setGraphicalViewer(GraphicalViewer viewer) {
		this.graphicalViewer = viewer;
	}
	
	protected GraphicalViewer getGraphicalViewer() {
		return this.graphicalViewer;
	}
	
	protected abstract Object getCurrentContents();
	
	protected abstract EditPartFactory getEditPartFactory();
	
	protected RootEditPart createRootEditPart() {
		return new EMFHeaderViewerRoot();
	}
	
	/**
	 * This has to be called before the dialog area is created, because createSelectionManager
	 * reads the flag only while the viewer is being configured.
	 */
	public void setSingleSelection(boolean isSingleSelection)
	{
		this.isSingleSelection = isSingleSelection;
	}
	
	public boolean isSingleSelection()
	{
		return this.isSingleSelection;
	}
	
	protected SelectionManager createSelectionManager() {
		// Allow for subclasses to choose different types of selection
		// managers - the default is to allow for multi-selection in the
		// graph
		if (!isSingleSelection())
			return SelectionManager.createDefault();

		return new SingleSelectionManager();
	}
	
	protected void configureGraphicalViewer() {
		this.getGraphicalViewer().getControl().setBackground(
				ColorConstants.listBackground);
		
		GraphicalViewer viewer = getGraphicalViewer();

		FigureCanvas figureCanvas = (FigureCanvas)viewer.getControl();
		
		// Sends the canvas repaints through a custom graphics source instead of the update
		// manager's default one.
		CustomGraphicsSource customGraphicsSource = new CustomGraphicsSource(figureCanvas);
        LightweightSystem system = figureCanvas.getLightweightSystem();
		system.getUpdateManager().setGraphicsSource(customGraphicsSource);			

		getGraphicalViewer().setRootEditPart(createRootEditPart());
	
		SelectionManager selectionManager = createSelectionManager();
		getGraphicalViewer().setSelectionManager(selectionManager);
		
		// Makes the contents stretch to the viewport height, so the background fills the whole
		// visible area.
		figureCanvas.getViewport().setContentsTracksHeight(true);
		
		// Each dialog gets its own edit domain and command stack, kept apart from any editor's
		// stack.
		EditDomain editDomain = new EditDomain();
		editDomain.setCommandStack(new OperationHistoryCommandStack(null));
       getGraphicalViewer().setEditDomain(editDomain);
       
       getGraphicalViewer().setEditPartFactory(getEditPartFactory());
       // The factory is set before the contents, because setting the contents builds edit parts
       // through that factory.
       getGraphicalViewer().setContents(getCurrentContents() );
	}
	
	/**
	 * The default always passes. Subclasses override it to report problems, and create() calls it
	 * once after the dialog is built.
	 */
	protected boolean validate() {
		return true;
	}

}
