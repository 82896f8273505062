/*
 * Shows a popup that searches the glossary for the given text and lists the matching terms in a
 * GEF viewer. The chosen term is handed back as an AnchorDescriptor. The base open() calls
 * getCurrentContents, which starts the term search and returns a "searching" string that the
 * factory renders as a NoResultsEditPart. The search callback later replaces the contents with the
 * result list on the display thread. Pressing Enter on a term, or opening a term part, stores the
 * descriptor and disposes the popup, while deactivation or a double click just dispose it.
 * Selection is held to one edit part.
 */
package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.editor.EMFHeaderViewerRoot;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.EntryGroupEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.NoResultsEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.TermEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.TermsListEditPart;
import com.ibm.rdm.ba.term.ui.util.ITermSearchResultsCallback;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.repository.client.query.EntryGroup;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction.AnchorDescriptor;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Content assist information popup that display the results from a search in the Glossary
 * 
 *
 */
public class ContentAssistResultsInfoControl extends GraphicalViewerInfoControl {
	
	/**
	 * Used once, as the query for the term search started in getCurrentContents.
	 */
	private String searchText;
	
	//read-only output from this control:
	private AnchorDescriptor descriptor = null;
	
	/**
	 * Passed unchanged to the term search together with the search text.
	 */
	private URL url;

	/**
	 * Stays null until a term is chosen, so a caller that reads it after the popup closes gets
	 * null when the user dismissed it without picking.
	 */
	public AnchorDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(AnchorDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public ContentAssistResultsInfoControl(final Shell parent, String initialSearchText, URL url) {
		// Per the base signature: resizable, takes focus on open, persists bounds, no dialog menu
		// or persist action, null title and empty info text.
		super(parent, SWT.RESIZE, true, true, false, false, null, ""); //$NON-NLS-1$
		
		searchText = initialSearchText;
		this.url = url;
		
		// Clicking elsewhere deactivates the control and closes the popup without setting a
		// descriptor.
		getGraphicalViewer().getControl().addListener(SWT.Deactivate, new Listener() {

			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.Deactivate:
					dispose();
					break;
				}
			}});
		
		getGraphicalViewer().getControl().addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter always closes the popup, but a descriptor is set only when the first
				// selected part is a term. Enter on a group header or the no-results part, or with
				// an empty selection (first element null), closes it with the descriptor
				// unchanged.
				if (e.keyCode == SWT.CR){ // check for an enter key press
					StructuredSelection selection = (StructuredSelection)getGraphicalViewer().getSelection();
					//	Only a key press on a valid selection of a term entry will set re-set the descriptor
					EditPart part =  (EditPart)selection.getFirstElement();
					if (part instanceof TermEditPart){
						TermEditPart termPart =  (TermEditPart)selection.getFirstElement();
						// The entry's resource URI string is parsed into an EMF URI, and the term
						// name becomes the anchor text.
						URI termURI = URI.createURI(termPart.getModel().getResourceURI());
						ContentAssistResultsInfoControl.this.setDescriptor(new AnchorDescriptor(termURI, termPart.getModel().getTermName()));
					}
					dispose();
				}
			}
		});

		getGraphicalViewer().getControl().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click anywhere on the canvas closes the popup.
				dispose();
			}

		});
	}

	/**
	 * If the shell is already gone no search is started, but the searching message is still
	 * returned as contents.
	 */
	protected Object getCurrentContents() {
		if (getShell() != null && !getShell().isDisposed()) {
		
			ITermSearchResultsCallback callback = new ITermSearchResultsCallback(){
				@SuppressWarnings("unchecked")
				public void setSearchResult(final List<TermEntry> entries) {
					// asyncExec moves setContents onto the UI thread, whichever thread delivers
					// the results.
					Display d = PlatformUI.getWorkbench().getDisplay();
					if(d!=null){
						d.asyncExec(new Runnable(){	
							public void run() {
								Control control = getGraphicalViewer().getControl();
								// The popup may be closed before results arrive, so a disposed
								// control is left untouched.
								if (control != null && !control.isDisposed()) {
									// The list model is turned into a TermsListEditPart by the
									// factory's List branch.
									getGraphicalViewer().setContents(entries);
								}
							}});
					}
				}
			};
			
			TermUtil.getInstance().getTermByName(url, true, false, false, searchText, callback );
		}
		
		// Returned to the base open(), which sets it as the initial contents; the factory's String
		// branch shows it as a NoResultsEditPart.
		return RDMUIMessages.QueryDialog_searching;
	}
	
	protected String getStatusFieldText() {
		return Messages.ContentAssistInfoMessage;
	}
	
	public int open() {
		super.open();
		// Runs after the base open() has set the contents; with no contents part the empty list
		// skips the selection below.
		List entryGroups = (getGraphicalViewer().getContents() != null ? getGraphicalViewer().getContents().getChildren(): Collections.EMPTY_LIST);
		
		//	Select the first item in the list by default
		if(!entryGroups.isEmpty()){
			// Selecting the first child lets Enter act at once, without a prior click.
			getGraphicalViewer().select((EditPart)entryGroups.get(0));
		}
		// Returns 0 regardless of what the base open() returned.
		return 0;
	}

	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		// The viewer sits in its own bordered composite inside the dialog area, and
		// configureGraphicalViewer then sizes that composite.
		createGraphicalViewer(dialogArea);
		return dialogArea;
	}

	private void createGraphicalViewer(Composite parent) {
		Composite c = new Composite(parent, SWT.BORDER);
		c.setLayout(new FillLayout());
		GraphicalViewer viewer = new ScrollingGraphicalViewer();
		
		viewer.createControl(c);
		setGraphicalViewer(viewer);
		
		configureGraphicalViewer();
	}

	protected void configureGraphicalViewer() {
		getGraphicalViewer().getControl().setBackground(ColorConstants.white);
		
		GraphicalViewer viewer = getGraphicalViewer();
		
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource(canvas));

		getGraphicalViewer().setRootEditPart(createRootEditPart());
		getGraphicalViewer().setSelectionManager(createSelectionManager());
		((FigureCanvas) getGraphicalViewer().getControl()).getViewport().setContentsTracksHeight(true);
		
		EditDomain domain = new EditDomain();
		// The viewer needs an edit domain with a command stack for its tools and key handler to
		// work.
		domain.setCommandStack(new OperationHistoryCommandStack(null));
		getGraphicalViewer().setEditDomain(domain);
		
		getGraphicalViewer().setEditPartFactory(getEditPartFactory());
		getGraphicalViewer().setKeyHandler(new CustomGraphicalKeyHandler(getGraphicalViewer()));
		
		((FigureCanvas)getGraphicalViewer().getControl()).setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
		((FigureCanvas)getGraphicalViewer().getControl()).getViewport().setContentsTracksHeight(true);
		((FigureCanvas)getGraphicalViewer().getControl()).getViewport().setContentsTracksWidth(true);
		// Size hints of 500 by 250 go on the bordered composite's GridData, so they only apply if
		// the dialog area uses a GridLayout.
		final int preferredHeightHint = 250;
		final int widthHint = 500;
		
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = widthHint;
		layoutData.heightHint=preferredHeightHint;
		getGraphicalViewer().getControl().getParent().setLayoutData(layoutData);
	}

	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {
		
		
			// Maps models to parts: the result List becomes the top-level list part, EntryGroup a
			// group, TermEntry a selectable term, and a String (the searching or empty message) a
			// NoResultsEditPart. Any other model yields null.
			public EditPart createEditPart(EditPart context, Object model) {
				if(model instanceof List){
					return new TermsListEditPart((List)model);
				}
		    	else if (model instanceof EntryGroup){
		    		return new EntryGroupEditPart((EntryGroup)model);		    		
		    	}
		    	else if(model instanceof TermEntry){
		    		// Opening a term part does the same as Enter: it stores the term's URI and
		    		// name as the descriptor and then disposes the popup.
		    		return new TermEditPart((TermEntry)model, context.getViewer().getResourceManager(), ContentAssistResultsInfoControl.this.getContents()){
		    			
		    			@Override
		    			protected void performOpen() {
		    				URI termURI = URI.createURI(getModel().getResourceURI());
		    				ContentAssistResultsInfoControl.this.setDescriptor(new AnchorDescriptor(termURI, getModel().getTermName()));
		    				ContentAssistResultsInfoControl.this.dispose();
		    			}
		    		};
		    	}
		    	else if (model instanceof String){
		    		return new NoResultsEditPart((String)model);
		    	}
		    	return null;
			}
		};
	}
	
	protected RootEditPart createRootEditPart() {
		return new EMFHeaderViewerRoot();
	}

	protected SelectionManager createSelectionManager() {
		return new SingleSelectionManager();
	}

	/**
	 * Keeps at most one edit part selected: appendSelection clears the old selection first, and
	 * setSelection cuts a larger structured selection down to its first element.
	 */
	protected static class SingleSelectionManager extends SelectionManager {

		public SingleSelectionManager() {
		}

		public void appendSelection(EditPart editpart) {
			deselectAll();
			super.appendSelection(editpart);
		}

		public void setSelection(ISelection newSelection) {
			// Non-structured selections are ignored and the current selection is kept.
			if (!(newSelection instanceof IStructuredSelection))
				return;

			IStructuredSelection structuredSelection = (IStructuredSelection) newSelection;
			// For example, a selection of three parts becomes a selection of only the first.
			if (structuredSelection.size() > 1) {
				structuredSelection = new StructuredSelection(structuredSelection.getFirstElement());
			}

			super.setSelection(structuredSelection);
		}
	}
}
