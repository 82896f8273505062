/*
 * Shows one glossary term in a resizable popup built on a GEF scrolling graphical viewer.
 * createDialogArea first sets the area's height and then builds and configures the viewer, giving
 * it a root, an edit domain and an edit part factory. getCurrentContents chooses the model. A
 * revision URI is loaded from its resource at once and turned into a TermEntry. Any other URI
 * starts an asynchronous lookup whose callback later swaps in the first result on the UI thread.
 * Until then the "Loading" string is shown through a NoResultsEditPart. A double-click anywhere on
 * the canvas closes the popup.
 */
package com.ibm.rdm.ba.glossary.ui;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.editor.EMFHeaderViewerRoot;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.NoResultsEditPart;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.TermEditPart;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.ITermSearchResultsCallback;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension5;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TermInformationControl extends GraphicalViewerInfoControl implements IInformationControlExtension5{

	/**
	 * Platform line separator, used to pad the description so it sits on lines of its own.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * Identifies the term to show. It is set once by the constructor and read by every
	 * getCurrentContents call, so it must not be null.
	 */
	private URI uri;

	
	public TermInformationControl(Shell parentShell, URI uri) {
		super(parentShell, SWT.RESIZE, true, true, false, false, null, null);
		this.uri = uri;
	}


	/**
	 * The height hint is applied before the viewer is built. preconfigureDialogArea casts the
	 * area's layout data to GridData, so the superclass must already have assigned one.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		preconfigureDialogArea(dialogArea);
		createGraphicalViewer(dialogArea);
		return dialogArea;
	}
	
	/**
	 * The border composite uses a FillLayout so the viewer's canvas fills it. The viewer is
	 * registered before configureGraphicalViewer runs, because that method reads it back through
	 * getGraphicalViewer().
	 */
	private void createGraphicalViewer(Composite parent){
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
		
		// The cast relies on ScrollingGraphicalViewer creating a FigureCanvas as its control.
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource(canvas));
		
		getGraphicalViewer().setRootEditPart(createRootEditPart());
		
		canvas.getViewport().setContentsTracksHeight(true);
		
		// Each popup gets its own edit domain and command stack, which the viewer needs before it
		// can host edit parts.
		EditDomain domain = new EditDomain();
		domain.setCommandStack(new OperationHistoryCommandStack(null));
		getGraphicalViewer().setEditDomain(domain);
		
		getGraphicalViewer().setEditPartFactory(getEditPartFactory());
		
		
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		
		
		// Fills the cell in both directions and takes extra horizontal space. It asks for 500 by
		// 150 pixels on the border composite that wraps the canvas.
		GridData layoutData = new GridData(4,4, true, false);
		layoutData.widthHint = 500;
		layoutData.heightHint = 150;
		getGraphicalViewer().getControl().getParent().setLayoutData(layoutData);
		
		getGraphicalViewer().getControl().addMouseListener(new MouseAdapter(){

			public void mouseDoubleClick(MouseEvent e) {
				close();
			}});
		
	}

	/**
	 * If the shell is missing or disposed, this returns the Loading text and does not start a
	 * lookup.
	 */
	protected Object getCurrentContents() {
		if (getShell() == null || getShell().isDisposed()){
			return RDMUIMessages.Loading;
		}
		ITermSearchResultsCallback callback= new ITermSearchResultsCallback() {
			
			// The lookup may call back on any thread, so the update is posted to the display
			// thread. It is dropped if the canvas has been disposed by then. An empty result
			// leaves the Loading text in place, and only the first entry is ever shown.
			public void setSearchResult(final List<TermEntry> entries) {
				Display d = PlatformUI.getWorkbench().getDisplay();
				if (d == null){
					return;
				}
				d.asyncExec(new Runnable() {

					public void run() {
						Control control = getGraphicalViewer().getControl();
						if (control == null || control.isDisposed()){
							return;
						}
						if (!entries.isEmpty()){
							getGraphicalViewer().setContents(entries.get(0));
						}
					}
				});

			}
			
		};
		String uriStr = uri.toString();
		// Revision URIs are read directly and synchronously. A null from readEntry leaves the
		// viewer with no model it can turn into an edit part.
		if (ResourceUtil.isRevision(uriStr)){
			return readEntry(uri);
		}
		// The Loading text is returned right away and is replaced when the callback fires.
		TermUtil.getInstance().getTermEntry(uriStr, callback);
		return RDMUIMessages.Loading;
	}


	/**
	 * Returns null unless the loaded resource is a BaseResource whose root element is a Term. Only
	 * the name, the padded plain-text description and the status literal are copied into the new
	 * entry.
	 */
	private TermEntry readEntry(URI uri) {
		ResourceSet resourceSet = new CommonResourceSetImpl();
		Resource resource = resourceSet.getResource(uri, true);
		if (!(resource instanceof BaseResource)){
			return null;
		}
		Element rootElement = ((BaseResource)resource).getRootElement();
		if (!(rootElement instanceof Term)){
			return null;
		}
		Term term = (Term)rootElement;
		TermEntry termEntry = new TermEntry();
		
		termEntry.setProperty(ResourceProperties.DESCRIPTION, NL + term.getDescriptionAsText() + NL);
		termEntry.setProperty(ResourceProperties.NAME, term.getName());
		termEntry.setProperty(TermEntry.TERM_STATUS_PROPERTY, term.getStatus().getLiteral());
		
		return termEntry;
	}


	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory(){

			// A TermEntry becomes a TermEditPart. A String, such as the Loading text, becomes a
			// NoResultsEditPart. Any other model gets no edit part.
			public EditPart createEditPart(EditPart context, Object model) {
				if (model instanceof TermEntry){
					return new TermEditPart((TermEntry)model, getGraphicalViewer().getResourceManager(), getContents());
				} else if (model instanceof String){
					return new NoResultsEditPart((String)model);
				}
				return null;
			}};
	}
	
	protected RootEditPart createRootEditPart(){
		return new EMFHeaderViewerRoot();
	}

	private void preconfigureDialogArea(Composite dialogArea) {
		GridData data = (GridData) dialogArea.getLayoutData();
		data.heightHint = 250;
	}


	protected IDialogSettings getDialogSettings() {
		return null;
	}

	protected String getStatusFieldText() {
		return Messages.TermInformationControlInfoMessage;
	}
	
	/**
	 * Passes focus on to the canvas so that mouse and key input reach the viewer.
	 */
	public void setFocus() {
		super.setFocus();
		getGraphicalViewer().getControl().setFocus();
	}


	/**
	 * Lets the pointer move into the popup, so the user can scroll or double-click it.
	 */
	public boolean allowMoveIntoControl() {
		return true;
	}


	/**
	 * Null means the control imposes no size limits on its own.
	 */
	public Point computeSizeConstraints(int widthInChars, int heightInChars) {
		return null;
	}


	public boolean containsControl(Control control) {
		return false;
	}


	public boolean isVisible() {
		return getShell().isVisible();
	}


	/**
	 * Null means there is no richer presenter for this control to be replaced by.
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return null;
	}
}
