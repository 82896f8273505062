/*
 * Shows a project's ReqPro and DOORS connection details in a GEF graphical viewer, and turns
 * clicks on the figure's links into wizards and dialogs. Building the panel runs populateResults.
 * That method shows a loading message, then runs a background job that fetches both connections
 * and passes a two-element list back to the UI thread. The edit part factory turns that list into
 * an IntegrationConnectionEditPart and wires its links, or turns a String into a message part.
 * Actions that change a connection call populateResults again, so the figure is rebuilt. Listeners
 * added through addIProjectSectionChangeListener are registered with the project's
 * MemberChangeListener and removed again in dispose.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.Results;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.RequisiteProConnectionSection;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.ReqProIntegration;
import com.ibm.rdm.integration.ui.dialogs.ResultsDialog;
import com.ibm.rdm.integration.ui.doors.wizard.DoorsConnectionWizard;
import com.ibm.rdm.integration.ui.wizards.ImportRequirementWizard;
import com.ibm.rdm.integration.ui.wizards.ReqProConnectionWizard;
import com.ibm.rdm.integration.ui.wizards.SyncAttributeGroupsWizard;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;
import com.ibm.rdm.ui.widget.Panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Creates and manages the connection information panel
 * 
 */
public class ConnectionPanel extends Panel {


	/**
	 * Removes from the project's MemberChangeListener each listener this panel registered.
	 * Listeners registered there by other code are left in place.
	 */
	@Override
	public void dispose() {
		super.dispose();
		for(IProjectSectionChangeListener l : projectSectionChangeListeners) {
			MemberChangeListener.getInstance(project).removeProjectSectionChangeListener(l);
		}
	}

	/**
	 * Its contents are either a String message or the two-element connection list, and the factory
	 * in configureViewer picks the edit part by that type.
	 */
	private ScrollingGraphicalViewer viewer;
	private Repository repository;
	private String projectName;
	private Project project;
	/**
	 * Holds the listeners added through addIProjectSectionChangeListener, so that dispose can
	 * unregister them and refreshAttributeGroups can notify them.
	 */
	private List<IProjectSectionChangeListener> projectSectionChangeListeners = new ArrayList<IProjectSectionChangeListener>();
	private ICustomSectionContainer container;
	
	/**
	 * Construct the panel
	 * 
	 * @param parent
	 * @param project
	 * @param container
	 */
	public ConnectionPanel(Composite parent, Project project, ICustomSectionContainer container) {
		super(parent, SWT.NONE);
		this.repository = project.getRepository();
		this.projectName = project.getName();
		this.project = project;
		this.container = container;
		// Must come after all fields are assigned, because createControl ends in populateResults,
		// which reads repository, projectName, project and container.
		createControl();
	}
	
	/**
	 * Opens the ReqPro connection wizard. On any result other than cancel, it notifies the
	 * project's section listeners, reloads with refresh true, and shows any results the shared
	 * handler has collected. Any exception appears as an error dialog with its message.
	 */
	private void editReqProConnection(){
        try{
        	ReqProConnection connection = ReqProConnection.getReqProConnection(repository, projectName);
            ReqProConnectionWizard wizard = new ReqProConnectionWizard(connection);
            final WizardDialog dialog = new WizardDialog(ConnectionPanel.this.getShell(), wizard);
            if (WizardDialog.CANCEL != dialog.open()) {
            	MemberChangeListener.getInstance(project).notifyProjectSectionListeners(Collections.EMPTY_LIST, false);
            	populateResults(true);
            	ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
            	Results results = integration.getResults();
            	if (results != null && !results.isEmpty()){
        			ResultsDialog resultsDialog = new ResultsDialog(this.getShell(), results);
        			resultsDialog.open();
        			// Clears the handler's results after they are shown, so the next edit does not
        			// show them again.
        			integration.clearResults();
        		}
            }
        }catch(Exception e){
            MessageDialog.openError(ConnectionPanel.this.getShell(), Messages.Error, e.getMessage());
        }
	}
	
	/**
	 * Refresh the state of the panel
	 */
	public void refresh(){
		// Reloads with refresh true, so the ReqPro connection is fetched with refresh true and the
		// DOORS connection with false (see populateResults).
		populateResults(true);
	}
	
	private void manageReqs(){
	    try{
            ReqProIntegration integration =  ReqProIntegration.getInstance();
		    // The entry list is built synchronously by getEntries on the calling thread before the
		    // manage dialog opens. A query failure lands in the catch below.
		    integration.manageRequirements(this.getShell(), getEntries(), false);
	    }catch(Exception e){
		    MessageDialog.openError(ConnectionPanel.this.getShell(), Messages.Error, e.getMessage());
	    }
	}
	
    /**
     * Builds one query limited by three conditions: the project's URL, the requirement MIME type,
     * and being part of the JFS repository's resources URL. Only the NAME property is requested.
     * The query runs on the caller's thread and returns its entries.
     */
    private List<Entry> getEntries() throws Exception
    {
        Query query = new Query();
        query.setRepository(repository.getJFSRepository());

        
        //Restrict to this project use to project.getURL()
        Project project = repository.getProject(projectName);
        QueryParameter projectParameter =
                ResourceParameters.newProjectParameter(project.getURL().toString());
        query.addCondition(projectParameter);
        //Restrict to requirements
        QueryParameter formatParameter =
                ResourceParameters.newFormatParameter(
                new String[] { MimeTypeRegistry.REQUIREMENT.getMimeType() });
        query.addCondition(formatParameter);
        //Restrict to resources of this server's JFS repository
        QueryParameter nameSpaceParameter = ResourceParameters.newPartOfParameter(
                repository.getJFSRepository().getResourcesUrl(), false);
        
        query.addCondition(nameSpaceParameter);
        
        //Only include the name property in the results
        query.addProperty(new QueryProperty[] { ResourceProperties.NAME });
        com.ibm.rdm.repository.client.query.model.Results results = query.run();
        return results.getEntries();
    }

    private void importReq(){
        try{
        	// Points the shared handler singleton at this panel's repository and project before
        	// the wizard receives it.
        	ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
        	integration.setRepository(repository);
        	integration.setProject(projectName);
            ImportRequirementWizard importWizard = new ImportRequirementWizard(integration, repository, projectName);
            final WizardDialog dialog = new WizardDialog(ConnectionPanel.this.getShell(), importWizard);
            // Results are shown only when the wizard is not cancelled. The connection view is not
            // reloaded here.
            if (dialog.open() != WizardDialog.CANCEL){
        		ResultsDialog resultsDialog = new ResultsDialog(this.getShell(), importWizard.getResults());
        		resultsDialog.open();
        		
            }
        }catch(Exception e){
            MessageDialog.openError(ConnectionPanel.this.getShell(), Messages.Error, e.getMessage());
        }
	}
	
	private void syncAttributeGroups(){
	    try{
			// Unlike importReq, this also calls initialize on the handler after setting the
			// repository and project, and before the wizard is built.
			ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
			integration.setRepository(repository);
			integration.setProject(projectName);
			integration.initialize();
			SyncAttributeGroupsWizard syncWizard = new SyncAttributeGroupsWizard(integration);
			final WizardDialog dialog = new WizardDialog(ConnectionPanel.this.getShell(), syncWizard);
			if (dialog.open() != WizardDialog.CANCEL){
				ResultsDialog resultsDialog = new ResultsDialog(this.getShell(), syncWizard.getResults());
				resultsDialog.open();
				// After a finished sync, only the attribute section listeners are told. The
				// connection figure itself is not reloaded.
				refreshAttributeGroups();
			}
	    }catch(Exception e){
	    	MessageDialog.openError(ConnectionPanel.this.getShell(), Messages.Error, e.getMessage());
	    }
	}
	
	/**
	 * Notifies directly only the listeners added through this panel, each with the ATTRIBUTES
	 * section. It does not go through MemberChangeListener.
	 */
	private void refreshAttributeGroups(){
		for (IProjectSectionChangeListener listener : projectSectionChangeListeners){
			listener.managementSectionChanged(IProjectSectionChangeListener.Sections.ATTRIBUTES);
		}
		
	}
	
	/**
	 * Creates the layout and the graphical viewer of the panel
	 */
	public void createControl() {
		
        // Uses one column with zero margins, so the viewer control, which grabs space both ways,
        // fills the whole panel.
        GridLayout gl = new GridLayout(1, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        setLayoutData(gd);
        this.setBackground(ColorConstants.white);
        viewer = new ScrollingGraphicalViewer();
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewer.createControl(this).setLayoutData(layoutData);
        // configureViewer needs the viewer control created just above, and must install the edit
        // part factory before populateResults sets any contents.
        configureViewer();
        
        populateResults(true);
	}

	/**
	 * Uses the DOORS connection wizard the same way editReqProConnection uses the ReqPro one. It
	 * reloads with refresh false, which means the DOORS connection is fetched with true and the
	 * ReqPro connection with false.
	 */
	private void editDoorsConnection(){
        try{
        	DoorsConnection connection = DoorsConnection.getConnection(project, false);
            DoorsConnectionWizard wizard = new DoorsConnectionWizard(connection);
            final WizardDialog dialog = new WizardDialog(ConnectionPanel.this.getShell(), wizard);
            if (WizardDialog.CANCEL != dialog.open()) {
            	MemberChangeListener.getInstance(project).notifyProjectSectionListeners(Collections.EMPTY_LIST, false);
            	populateResults(false);
            }
        }catch(Exception e){
            MessageDialog.openError(ConnectionPanel.this.getShell(), Messages.Error, e.getMessage());
        }
	}

	private void removeDoorsConnection(){
		boolean confirm = MessageDialog.openQuestion(ConnectionPanel.this.getShell(), com.ibm.rdm.integration.doors.Messages.DoorsConnectionFigure_RemoveConnectionWarning_Title, com.ibm.rdm.integration.doors.Messages.DoorsConnectionFigure_RemoveConnectionWarning_Message);
		// The connection is removed and the view reloaded only if the user confirms the question
		// dialog.
		if (confirm){
        	DoorsConnection.removeConnection(project);
        	populateResults(false);
		}
	}
	
	/**
	 * Initializes the basic ScrollingGraphicalViewer associated the IntegrationConnectionEditPart.
	 */
	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);
		
		// The cast holds because the control comes from ScrollingGraphicalViewer.createControl,
		// called in createControl before this method.
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(
				new CustomGraphicsSource(canvas));

		viewer.setSelectionManager(SelectionManager.createDefault());

		final EditDomain domain = new EditDomain();
		viewer.setEditDomain(domain);

		viewer.setEditPartFactory(new EditPartFactory() {

			public EditPart createEditPart(EditPart context, Object model) {
				// Expects the list built by populateResults: element 0 a ReqProConnection and
				// element 1 a DoorsConnection. Any other order or type fails the casts.
				if (model instanceof List) {
					List list = (List) model;
					 
					IntegrationConnectionEditPart gen = new IntegrationConnectionEditPart((ReqProConnection)list.get(0), (DoorsConnection)list.get(1));
					IntegrationConnectionFigure fig = (IntegrationConnectionFigure) gen.getFigure();
					ReqProConnectionFigure reqPro = fig.getReqProConnectionFigure();
					reqPro.getEditLink().addActionListener(new org.eclipse.draw2d.ActionListener() {
						
						public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
							editReqProConnection();
						}
					});
				
					// The manage, import and sync links are touched only when the ReqPro
					// connection is populated.
					if (reqPro.isConnectionPopulated()) {
						reqPro.getManageLink().addActionListener(new org.eclipse.draw2d.ActionListener() {
							
							public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
								manageReqs();
							} 
						});
					
					
						reqPro.getImportLink().addActionListener(new org.eclipse.draw2d.ActionListener() {
							
							public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
								importReq();
							}
						});
						
						reqPro.getSyncLink().addActionListener(new org.eclipse.draw2d.ActionListener() {
							
							public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
								syncAttributeGroups();
							}
						});
					}
					// Without this permission, the ReqPro links stay wired but are disabled. The
					// edit link is always disabled, and the other three only when the connection
					// is populated.
					UserOperationsUtil.Permission p = project.getPermission("com.ibm.rrs.saveRequisiteProIntegration");
					if(!p.getIsAllowed()){        				 
						reqPro.getEditLink().setEnabled(false);//disable hyperlinks if not permission allowed
						if (reqPro.isConnectionPopulated()) {
							reqPro.getManageLink().setEnabled(false);//disable hyperlinks if not permission allowed
							reqPro.getImportLink().setEnabled(false);//disable hyperlinks if not permission allowed
							reqPro.getSyncLink().setEnabled(false);//disable hyperlinks if not permission allowed
						}
					}
					// One separate permission both enables and disables the DOORS edit link and
					// the DOORS remove link.
					boolean enabled = project.getPermission("com.ibm.rrs.saveDOORSIntegration").getIsAllowed();
					DoorsConnectionFigure doors = fig.getDoorsConnectionFigure();
					AbstractConnectionFigure.ConnectionLink link = doors.getEditLink();
					link.addActionListener(new org.eclipse.draw2d.ActionListener() {
						public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
							editDoorsConnection();
						}
					});
					link.setEnabled(enabled);
					AbstractConnectionFigure.ConnectionLink removeLink = doors.getRemoveLink();
					// removeLink is null when the DOORS connection is not populated, because
					// DoorsConnectionFigure creates it only in createLinksFigure.
					if (removeLink != null) {
						removeLink.addActionListener(new org.eclipse.draw2d.ActionListener() {
							public void actionPerformed(org.eclipse.draw2d.ActionEvent event) {
								removeDoorsConnection();
							}
						});
						removeLink.setEnabled(enabled);
					}
					return gen;
				}
				else if (model instanceof String) {
					// Covers String contents, such as the Loading text set by populateResults.
					return new MessageEditPart((String)model, RequisiteProConnectionSection.CONTENT_COLOR);
				}
				// Any other model type gets no edit part.
				return null;
			}
		});

		canvas.setVerticalScrollBarVisibility(FigureCanvas.AUTOMATIC);
		// Making the contents track the viewport's height and width lets the figure resize with
		// the canvas. Only a vertical scroll bar is set to appear when needed.
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
		
		((Composite)viewer.getControl()).setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
	}

	
	/**
	 * Populate results
	 */
	public void populateResults(boolean refresh) {
        
        Job job = new Job("Gather Connection Information)") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
            	final ReqProConnection reqPro = ReqProConnection.getReqProConnection(repository, projectName, refresh);
            	final DoorsConnection doors = DoorsConnection.getConnection(project, !refresh);
            	final List<Object> connections = new ArrayList<Object>();
			            	
            	// This order, ReqPro at 0 and DOORS at 1, is the order the edit part factory casts
            	// by.
            	connections.add(reqPro);
            	connections.add(doors);
            	
            	Display.getDefault().asyncExec(new Runnable() {
            	
            		public void run() {
            			// The contents are replaced only while the viewer still has a control.
            			if (viewer.getControl() != null) {
            				viewer.setContents(connections);
            				// The container is laid out again only once its buttons are loaded,
            				// both here and in the immediate path below.
            				if (container.getButtonsLoaded()){
            					container.revealAndLayout();
            				}
            			}
            		}
				});
            	// The job returns an OK status after posting the update.
            	return new Status(Status.OK, Activator.getPluginId(), null);
            }
        };
        job.schedule(200);
        viewer.setContents(RDMUIMessages.Loading);
        if (container.getButtonsLoaded()){
			container.revealAndLayout(true);
		}
	}

	/**
	 * The panel is always complete
	 */
	public boolean isComplete() {
		// Always true; nothing in this panel depends on user input being finished.
		return true;
	}
	
	/**
	 * Add an IProjectSectionChangeListener
	 * @param listener
	 */
	public void addIProjectSectionChangeListener(IProjectSectionChangeListener listener){
		// The listener is kept in the local list and also registered with the project's
		// MemberChangeListener. Adding the same listener twice puts it in the ArrayList twice, so
		// refreshAttributeGroups would call it twice.
		projectSectionChangeListeners.add(listener);
		MemberChangeListener.getInstance(project).addProjectSectionChangeListener(listener);
	}
}
