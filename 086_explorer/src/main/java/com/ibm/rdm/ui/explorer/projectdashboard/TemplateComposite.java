/*
 * Shows a project's templates in a GEF viewer inside an SWT composite. The constructor lays out
 * the composite, configures the viewer, starts the first population and registers a resource
 * listener. Each population first shows a loading string. It then fetches the sorted templates in
 * a job and sets the list as the viewer contents on the display thread. The edit part factory
 * turns that list into a TemplatesEditPart and each entry into a TemplateEditPart. Matching
 * template events trigger a refresh, and dispose unregisters the listener.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TemplateComposite extends Composite {

	protected ScrollingGraphicalViewer viewer;
	private Project project;
	private ICustomSectionContainer container;
	/**
	 * Refreshes only for events with the template content type, the same project name, a non-null
	 * url and an eventType equal to 2; all other events are ignored.
	 */
	private ResourceChangeListener resourceListener = new ResourceChangeListener.ResourceChangeListenerAdapter(){
		
		@Override
		public void repositoryChanged(ResourceEvent event) {
			if (TemplateUtil.TEMPLATE_CT.equals(event.contentType)){
				if (event.projectName != null && event.projectName.equals(project.getName())) {
					if (event.url != null && 2 == event.eventType) {
						if (isDisposed()) {
							// normally removed by dispose, but make sure no stale listener remains
							ResourceChangeNotifier.getInstance().removeListener(resourceListener);
						}
						else {
							refresh();
						}
					}
				}
			}
		}
	};
		
	/**
	 * Maps each model type to its part: a List becomes the container part, a TemplateEntry becomes
	 * a single template part, and a String becomes a white message part such as the loading text.
	 * Any other model gets null.
	 */
	private EditPartFactory editPartFactory = new EditPartFactory() { 
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof List) {
				return new TemplatesEditPart((List)model);
			} else if (model instanceof TemplateEntry) {
				return new TemplateEditPart(project, (TemplateEntry)model);
			} else if (model instanceof String) {
				return new MessageEditPart((String)model, ColorConstants.white);
			} else {
				return null;
			}
		}
	};
	
	/**
	 * Create a new TemplateComposite
	 * @param parent
	 * @param style
	 * 
	 */
	public TemplateComposite(Composite parent, ICustomSectionContainer container, int style, Project project) {
		super(parent, style);
		this.project = project;
		this.container = container;

		// A single column with no margins, so the viewer control fills the composite edge to edge.
		GridLayout gl = new GridLayout(1, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		this.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gd);
		
		this.setBackground(ColorConstants.white);
		
		viewer = new ScrollingGraphicalViewer();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.createControl(this).setLayoutData(layoutData);
		configureViewer();
		populateResults();
		// Registered last, after the viewer exists, because a refresh triggered by an event calls
		// populateResults, which uses the viewer.
		ResourceChangeNotifier.getInstance().addListener(resourceListener);
	}
	
	/**
	 * Refresh the template list
	 */
	public void refresh() {
		populateResults();
	}

	/**
	 * Populate the template list.
	 * Get the templates in an asynchronous background thread.
	 */
	private void populateResults() {
		// Show a loading message while the templates are fetched.
		viewer.setContents(RDMUIMessages.Loading);
		// The container is revealed and laid out again only once its buttons are loaded, both here
		// and after the results arrive.
		if (container.getButtonsLoaded()) {
			container.revealAndLayout(true);
		}
		
		Job job = new Job("Find Templates") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				// The template lookup runs in the job, off the UI thread; only the viewer update
				// is posted back to the display.
				final List<TemplateEntry> allSortedTemplates = TemplateUtil.getInstance().getAllSortedTemplates(project, null, new String[0]);
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						updateViewer(allSortedTemplates);
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Update the viewer with the given templates on the display thread.
	 * 
	 * @param allSortedTemplates
	 */
	private void updateViewer(List<TemplateEntry> allSortedTemplates) {
		// Contents are set only while the viewer still has a control.
		if (viewer.getControl() != null) {
			viewer.setContents(allSortedTemplates);
		}
		if (container.getButtonsLoaded()) {
			container.revealAndLayout(true);
		}
	}

	private void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);
		// The cast holds because a ScrollingGraphicalViewer creates a FigureCanvas as its control.
		FigureCanvas canvas = (FigureCanvas)viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource( new CustomGraphicsSource(canvas));
		viewer.setSelectionManager(SelectionManager.createDefault());
		EditDomain domain = new EditDomain();
		viewer.setEditDomain(domain);
		viewer.setEditPartFactory(editPartFactory);
		canvas.setVerticalScrollBarVisibility(FigureCanvas.AUTOMATIC); 
		// The contents track both viewport dimensions, so the figure is sized to the visible area,
		// and the vertical scroll bar appears only when needed.
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		
		((Composite) viewer.getControl()).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	public void dispose() {
		// The listener is removed before the widget is disposed so that later events do not reach
		// this composite.
		ResourceChangeNotifier.getInstance().removeListener(resourceListener);
		super.dispose();
	}
	
	/**
	 * An outer figure holding one inner contents figure at index 0. Both use the list background,
	 * are filled and have no outline, and share one ToolbarLayout that stretches children across
	 * the minor axis.
	 */
	public class TemplatesFigure extends RectangleFigure {
		protected RectangleFigure contentsFigure;
		public TemplatesFigure() {
			super();
			this.setBackgroundColor(ColorConstants.listBackground);
			this.setFill(true);
			this.setOpaque(true);
			this.setOutline(false);
			
			ToolbarLayout layout = new ToolbarLayout();
			layout.setStretchMinorAxis(true);
			this.setLayoutManager(layout);
			
			//add a wrapper figure for the contents
			contentsFigure = new RectangleFigure();
			contentsFigure.setBackgroundColor(ColorConstants.listBackground);
			contentsFigure.setFill(true);
			contentsFigure.setOpaque(true);
			contentsFigure.setOutline(false);
			contentsFigure.setLayoutManager(layout);
			this.add(contentsFigure, 0);
		}
		public RectangleFigure getContentsFigure() {
			return contentsFigure;
		}
	}
	
	/**
	 *  class TemplatesEditPart shows the list of templates in a TemplatesFigure.
	 */
	public class TemplatesEditPart extends AbstractGraphicalEditPart {		
		
		/**
		 * Create new instance of TemplatesEditPart with a list of TemplateEntry as the model
		 * 
		 * @param templateEntries
		 *            model
		 */
		public TemplatesEditPart(List<TemplateEntry> templateEntries) {
			// load in the template nodes
			this.setModel(templateEntries);
		}

		/**
		 * Create the TemplatesFigure holding the template figures.
		 */
		protected IFigure createFigure() {
			return new TemplatesFigure();
		}

		/**
		 * Returns the template entries of the model list.
		 * 
		 * @return List
		 */
		protected List<?> getModelChildren() {
			// The model children are the template entries themselves, so the factory creates a
			// TemplateEditPart for each entry in list order.
			return (List)this.getModel();
		}

		/**
		 * Template edit parts do not support any operational policies.
		 * 
		 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
		 */
		protected void createEditPolicies() {
		}

	}

}
