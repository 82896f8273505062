package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.glossary.ui.editor.EMFHeaderViewerRoot;
import com.ibm.rdm.ui.widget.PopupInformationControl;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A control extending PopupInformationControl that has a graphical viewer.
 * 
 */
public abstract class GraphicalViewerInfoControl extends PopupInformationControl {

	public GraphicalViewerInfoControl(Shell parent) {
		super(parent, SWT.RESIZE, true, true, true, true, "", "");
	}

	public GraphicalViewerInfoControl(Shell parent, int shellStyle, boolean takeFocusOnOpen, boolean persistBounds,
			boolean showDialogMenu, boolean showPersistAction, String titleText, String infoText) {
		super(parent, shellStyle, takeFocusOnOpen, persistBounds, showDialogMenu, showPersistAction, titleText, infoText);
	}
	
	/**
	 * This private helper is separate from the subclass's own createGraphicalViewer; each class
	 * calls only its own copy.
	 */
	private void createGraphicalViewer(Composite parent) {
		Composite c = new Composite(parent, SWT.BORDER);
		c.setLayout(new FillLayout());
		GraphicalViewer viewer = new ScrollingGraphicalViewer();
		
		viewer.createControl(c);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
	}
	
	
	/**
	 * This method is overridden so that the content information is added to the graphical viewer.
	 */
	public int open() {
		// The shell and viewer must exist before the contents are set.
		super.open();
		
		Object contents = getCurrentContents();
		
		getGraphicalViewer().setContents(contents);
		// The return value is always 0, whatever the superclass returns.
		return 0;
	}
	
	protected abstract EditPartFactory getEditPartFactory();
	
	/**
	 * This hook does nothing by default; subclasses set the root, factory and layout here.
	 */
	protected void configureGraphicalViewer() {}

	/**
	 * Overwrite this method to create information to be displayed in this popup control on opening.  Note - the information really should be created asynchronously
	 * and and added to the dialog when it is ready.
	 */
	protected abstract Object getCurrentContents();

	/**
	 * @param graphicalViewer
	 *            the graphicalViewer to set
	 */
	protected void setGraphicalViewer(GraphicalViewer graphicalViewer) {
		this.graphicalViewer = graphicalViewer;
	}

	public GraphicalViewer getGraphicalViewer() {
		return graphicalViewer;
	}

	/**
	 * Returns the RootEditPart
	 */
	protected RootEditPart createRootEditPart() {
		return new EMFHeaderViewerRoot();
	}

	protected IDialogSettings getDialogSettings() {
		return null;
	}
	
	protected String getStatusFieldText() {
		return null;
	}

	private GraphicalViewer graphicalViewer;

	public void setInput(Object input) {
	}

	/**
	 * Overrides the PopupInformationControl isFocusControl so that the focus state of the graphical viewer's control is reported.
	 */
	@Override
	public boolean isFocusControl() {
		// This fails if called before the viewer is created.
		return getGraphicalViewer().getControl().isFocusControl();
	}
	
	/**
	 * Returns true if there is some content in the viewer
	 */
	public boolean hasContents(){
		// The registry holds an entry for each created edit part, including the root, so this can
		// be true even when no result parts are shown.
		return !getGraphicalViewer().getEditPartRegistry().isEmpty();		
	}

}
