/*
 * An SWT composite hosting a GEF scrolling viewer that lists a project's attribute groups. The
 * constructor builds the viewer, creates the project query with its listener, configures the
 * viewer and starts the query. A Loading message shows until the query finishes. The listener then
 * moves to the UI thread, sorts the entries by name and installs the result set. The edit part
 * factory maps that result set, its entries and plain message strings to parts. Closing the
 * attribute group dialog with OK reruns the query.
 */
package com.ibm.rdm.ui.attributegrouplist;

import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attributegrouplist.editparts.EntryPart;
import com.ibm.rdm.ui.attributegrouplist.editparts.SearchResultsDetailsEditPart;
import com.ibm.rdm.ui.dialogs.AttributeGroupDialog;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.util.Collections;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;

public class AttributeGroupsComposite extends Composite {

	/**
	 * Keeps the viewer to at most one selected part.
	 */
	protected static class SingleSelectionManager extends SelectionManager {

		public SingleSelectionManager(){
			super();
		}
		
		public void appendSelection(EditPart editpart) {
			// Clearing first makes each append replace the selection instead of extending it.
			deselectAll();
			super.appendSelection(editpart);
		}
		
		public void setSelection(ISelection newSelection) {
			// Selections that are not structured are ignored.
			if(!(newSelection instanceof IStructuredSelection))return;
			IStructuredSelection structuredSelection = (IStructuredSelection)newSelection;
			if (structuredSelection.size()>1){
				// A multi-element selection is cut down to its first element, so selecting three
				// parts keeps only the first.
				structuredSelection = new StructuredSelection(structuredSelection.getFirstElement());
			}
			super.setSelection((ISelection)structuredSelection);
		}
	}
	
	private EditPartFactory listEditPartFactory = new EditPartFactory() {
		// ResultSet gets the details part, Entry gets EntryPart bound to the project, and a String
		// gets MessageEditPart, which shows the Loading text; any other model gets null.
		public EditPart createEditPart(EditPart context, Object model) {
			EditPart part;
			if (model instanceof ResultSet) {
				return new SearchResultsDetailsEditPart(
						(ResultSet) model);
			} else if (model instanceof Entry) {
				part = new EntryPart((Entry) model, project);
			} else if (model instanceof String) {
				part = new MessageEditPart((String) model);
			} else {
				part = null;
			}
			return part;
		}
	};
	
	protected QueryListener queryListener = new QueryListener() {
		public void queryFinished(final ResultSet results) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// queryFinished may be called off the UI thread, so the viewer is updated through
			// asyncExec.
			display.asyncExec(new Runnable() {
				public void run() {
					setQueryRunning(false);
					// Sorts the result set's own entry list in place by name.
					Collections.sort(results.getEntries(), Entry.entryNameComparator);
					// Skips the update when the viewer has no control.
					if (getGraphicalViewer().getControl() != null) {
						// Passing null clears the query field, so the next handleRepositoryQuery
						// runs init again, which builds a query and registers the listener anew.
						setContents(null, results);
						if (container.getButtonsLoaded()){
							container.revealAndLayout();
						}
					}
				}
			});
		}
	};
	
	private EditPartFactory editPartFactory = listEditPartFactory;
	protected boolean isSingleSelection = false;
	protected XQuery query;
	protected ResultSet results;
	public static final int RESULTS_STYLE_LIST = 1 ;
	protected QueryResultsContentViewer viewer;
	private Project project;
	private Section section;
	private ICustomSectionContainer container;

	public AttributeGroupsComposite(Composite parent,
			ICustomSectionContainer container, int style, Project project) {
		super(parent, style);

		this.container = container;
		this.project = project;
		GridLayout gl = new GridLayout(1, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		this.setLayout(gl);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setBackground(ColorConstants.white);
		viewer = new QueryResultsContentViewer();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The viewer's control must exist before configureViewer casts it to FigureCanvas.
		viewer.createControl(this).setLayoutData(layoutData);
		init();
		configureViewer();
		populateResults();
	}

	@Override
	public void layout() {
		super.layout();
		layoutSection();
	}
	
	public void layoutSection() {
		// Each sibling section gets an equal share of the parent height; for example a 600-pixel
		// parent with 3 sections caps this one at 200. Nothing is done while section is unset.
		if (section == null) {
			return;
		}
		int numberSections = section.getParent().getChildren().length;
		// Both operands are int, so the quotient is truncated before the Float conversion; a
		// 500-pixel parent with 3 sections gives 166.
		int maxHeightPerSection = new Float(section.getParent()
				.getSize().y
				/ numberSections).intValue();
		int sectionHeight = section.getSize().y;
		if (sectionHeight > maxHeightPerSection) {
			section.setSize(section.getSize().x, maxHeightPerSection);
		}
	}

	protected void init() {
		// Each call registers the listener on the query it obtains.
		query = AttributeGroupStyleQueryManager.getInstance().getByProjectQuery(project);
		query.addQueryListener(queryListener);
	}
	
	public void openAttributeGroupDialog(){
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The dialog is opened later on the UI thread, not inside the caller's stack.
		display.asyncExec(new Runnable() {
			public void run() {
				AttributeGroupDialog dialog = new AttributeGroupDialog(
						getShell(), project, true);
				dialog.create();
				dialog.init();
				// Only a return code of 0 refreshes the list by rerunning the query.
				if (dialog.open() == 0) {
					populateResults();
				}
			}
		});
	}

	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource(canvas));
		// The selection mode is fixed here from isSingleSelection, so setSingleSelection called
		// after construction does not change the manager already installed.
		viewer.setSelectionManager(createSelectionManager());
		canvas.getViewport().setContentsTracksHeight(true);

		EditDomain domain = new EditDomain();
		
		
		viewer.setEditDomain(domain);
		viewer.setEditPartFactory(getEditPartFactory());
		// At construction results is still null, so the viewer starts empty until populateResults
		// sets the Loading message.
		viewer.setContents(getCurrentContents());
		canvas.setVerticalScrollBarVisibility(FigureCanvas.AUTOMATIC);
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		((Composite) viewer.getControl()).setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		
	}
	
	protected void handleRepositoryQuery () {
		// Restores the query after setContents has cleared it.
		if (query == null){
			init();
		}
		// The project's repository is set on every run.
		query.setRepository(project.getRepository());
		setQueryRunning(true);

		// The query is scheduled rather than run here; its results arrive through queryListener.
		query.schedule(300);
		// The Loading string is shown as a message part until the listener replaces it with the
		// results.
		getGraphicalViewer().setContents(RDMUIMessages.Loading);
		if (container.getButtonsLoaded()) {
			container.revealAndLayout(true);
		}
	}

	public void populateResults() {
		handleRepositoryQuery();
	}
	
	private void setQueryRunning(boolean running){
	}

	/**
	 * Get the current page contents.
	 * @return the current results
	 */
	protected Object getCurrentContents() {
		return results;
	}
	
	public void setContents(XQuery query, ResultSet contents) {
		this.query = query;
		// Both fields change together, and the viewer shows the new result set at once.
		this.results = contents;
		getGraphicalViewer().setContents(results);
	}
	
	protected EditPartFactory getEditPartFactory() {
		return editPartFactory;
	}

	protected RootEditPart createRootEditPart() {
		return null;
	}

	public void setSingleSelection(boolean isSingleSelection) {
		this.isSingleSelection = isSingleSelection;
	}
	
	public boolean isSingleSelection() {
		return this.isSingleSelection;
	}
	
	protected SelectionManager createSelectionManager() {
		// Without single selection the GEF default manager is used, which allows multiple
		// selection.
		if (!isSingleSelection())
			return SelectionManager.createDefault();
		else
			return new SingleSelectionManager();
	}
	
	public GraphicalViewer getGraphicalViewer() {
		return viewer;
	}

	/**
	 * The viewer also stores two display flags, which the composite's delegating accessors read
	 * and write.
	 */
	class QueryResultsContentViewer extends ScrollingGraphicalViewer {
		
		protected ActionRegistry actionRegistry;
		protected boolean showDocTypes;
		protected boolean showTerms;

		public boolean isShowDocTypes() {
			return showDocTypes;
		}

		public void setShowDocTypes(boolean showDocTypes) {
			this.showDocTypes = showDocTypes;
		}

		public boolean isShowTerms() {
			return showTerms;
		}

		public void setShowTerms(boolean showTerms) {
			this.showTerms = showTerms;
		}
	}

	public boolean isShowDocTypes() {
		return viewer.isShowDocTypes();
	}

	public void setShowDocTypes(boolean showDocTypes) {
		this.viewer.setShowDocTypes(showDocTypes);
	}

	public boolean isShowTerms() {
		return viewer.isShowTerms();
	}

	public void setShowTerms(boolean showTerms) {
		this.viewer.setShowTerms(showTerms);
	}
}
