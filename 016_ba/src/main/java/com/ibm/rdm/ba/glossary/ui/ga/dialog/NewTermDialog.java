/*
 * Shows a dialog where the user edits a new glossary term in a graphical viewer, picks a
 * repository, a target glossary and a folder, and on OK creates and saves the term in that
 * glossary. Opening the dialog area restores the last chosen glossary URL from dialog settings,
 * selects the matching repository, and builds a glossary query that the shared QueryJob runs off
 * the UI thread after a short delay. Results come back through queryFinished on the UI thread,
 * where primRefreshGlossaries fills the combo, reselects the saved glossary, and sets folder and
 * target. Changing the repository, the combo selection or the term's name reruns validation, which
 * decides the status shown. The adapter added to the term in the constructor is removed again in
 * close.
 */
package com.ibm.rdm.ba.glossary.ui.ga.dialog;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.editparts.EditableTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryEntryLabelProvider;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.widget.FolderChooser;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class NewTermDialog extends GraphicalViewerDialog {

    /**
     * Looked up in the workbench new-wizard registry by openNewGlossaryWizard, which casts the
     * created wizard to NewDocumentWizard.
     */
    protected static final String NEW_GLOSSARY_WIZARD_ID = "com.ibm.rbp.ui.glossary.wizards.new"; //$NON-NLS-1$
    
    /**
     * The section lives in the plugin's dialog settings and is created on first use by
     * getDialogSettings.
     */
    protected static final String DIALOG_SETTINGS_SECTION_NAME = "com.ibm.rdm.ba.glossary.ui.ga.dialog.NewTermDialog"; //$NON-NLS-1$
    /**
     * Key under which the URL string of the last chosen glossary is stored; saveDialogSettings and
     * setSelectedGlossary write it, and getSelectedGlossaryDialogSetting reads it.
     */
    protected static final String SELECTED_GLOSSARY_SETTING_ID = "SelectedGlossary"; //$NON-NLS-1$

    protected static final String LOADING_INDICATOR = "Loading glossary list..."; //$NON-NLS-1$
    
    /**
     * Current target glossary, set only through updateTarget; while it is null, validateTarget
     * fails and createGlossaryTerm returns false.
     */
    protected Entry selectedGlossaryEntry = null;


    protected Term term=null;
    /**
     * Stays null until createGlossaryTerm succeeds; afterwards it holds the URI returned by
     * GlossaryUtil.saveTerm.
     */
    protected URI termURI=null;

    protected ComboViewer cViewer = null;
    
    protected RepositoryControl repoControl = null;
    
    protected Button createNew = null;


	/**
	 * Reruns validate whenever the term's name feature changes, so the OK status follows edits
	 * made in the viewer; notifications about other features are ignored.
	 */
	protected Adapter termNameAdapter=new AdapterImpl(){

		@Override
		public void notifyChanged(Notification msg) {
			if(msg.getFeature()==BasePackage.Literals.ELEMENT__NAME){
				validate();
			}			
		}};

	/**
	 * Parsed as a URL to find the default project, folder and repository whenever no saved
	 * glossary applies.
	 */
	private URI partURI;
	
	
	//Runs the glossary query off the UI thread.
	class QueryJob extends Job{
		/**
		 * Set by abort under lock; run reads it under the same lock once the query returns, so
		 * results of an aborted run are marked canceled instead of being delivered.
		 */
		boolean cancelled=false;
		public QueryJob() {
			super("Query"); //$NON-NLS-1$
		}
		
		void abort(){
		    synchronized(lock){
	        	cancelled=true;
		    }
        }
		
        /**
         * Posts the busy state to the UI thread, runs the query on the job thread, then hands the
         * results to queryFinished unless the run was aborted. Without a display, nothing is
         * queried and the job reports OK.
         */
        protected IStatus run(IProgressMonitor monitor) {
            Display d = PlatformUI.getWorkbench().getDisplay();
            if(d!=null){
            		
	            // Widgets may only be touched on the UI thread, and the shell check covers a
	            // dialog that was closed before the runnable gets to run.
	            d.asyncExec(new Runnable() {
	                public void run() {
	                	if(getShell()!=null && !getShell().isDisposed()){
	                		setQueryRunning(true);
	                	}
	                }
	            });
                	// Reset at the start of each run, so an abort aimed at an earlier run does not
                	// discard this one.
                	cancelled=false;
                	
                	    // Blocks the job thread and uses the query field as it stands when the run
                	    // starts, so the most recent refreshGlossaries call decides what is
                	    // queried.
                	    Results results = query.runOptimized();
                    // Holding the lock makes the cancel check and the delivery one step against
                    // abort: abort either lands first and the results are marked canceled, or
                    // queryFinished has already been called.
                    synchronized(lock){
                    if (cancelled) {
                        results.setStatus(new Status(IStatus.CANCEL,
                                "com.ibm.rdm.repository.client", "Query Canceled")); //$NON-NLS-1$ //$NON-NLS-2$
                    	return results.getQueryStatus();
                    }
                    queryFinished(results);

                    }
                    return results.getQueryStatus();
                }
            	
                return Status.OK_STATUS;
            }

                
    };
    /**
     * Guards the cancelled flag shared between the UI thread and the job thread.
     */
    Object lock = new Object();
    /**
     * One job is reused for every query. reschedule cancels a run that is still waiting out its
     * delay, so several refreshes within 500 ms end in a single query.
     */
    QueryJob job = new QueryJob();
    /**
     * Replaced by refreshGlossaries on the UI thread and read by the job when it runs.
     */
    private Query query;
    /**
     * Called from the job thread while it holds the lock; the work is posted to the UI thread. It
     * stops if the shell is gone, clears the busy state, and stops again if the combo is missing
     * before filling the glossary list.
     */
    public void queryFinished(final Results results) {
    	
    	if(getShell()!=null){
    	    Display d = PlatformUI.getWorkbench().getDisplay();
    	    if(d!=null){
    	        d.asyncExec(new Runnable() {
    	            public void run() {
    	            	if(getShell()==null || getShell().isDisposed()){
    	            		return;
    	            	}
    	            	
    	            	if(queryRunning!=null && !queryRunning.isDisposed()){
    	            		setQueryRunning(false);
    	            	}
                
    	            	if(cViewer==null || cViewer.getControl()==null){
    	            		return;
    	            	}
    	            	
    	            	primRefreshGlossaries(results);
    	            }
    	          });
    	    }
    	}

        
  }
	
	public void schedule(long delay){
	    job.schedule(delay);
	}
    
    
	/**
	 * Delay in milliseconds before a scheduled query starts.
	 */
	private static final int QUERY_DELAY_ON_KEY_PRESSED = 500;

    protected void refreshResults() {
        reschedule(QUERY_DELAY_ON_KEY_PRESSED);
    }

    public void reschedule(long delay) {
        job.cancel();
        schedule(delay);
    }
    /**
     * Cancels the query job.
     */
    public void cancel() {
        job.abort();
        job.cancel();
    }

	private Label queryRunning;
    
    /**
     * Must run on the UI thread. It disables the combo, the folder chooser and the create button
     * while the query runs and shows the loading label; queryFinished passes false to undo this.
     */
    private void setQueryRunning(boolean running){
    	cViewer.getControl().setEnabled(!running);
    	
    	folderChooser.setFieldEnabled(!running);
    	folderChooser.setButtonEnabled(!running);
    	
    	createNew.setEnabled(!running);
    	
    	queryRunning.setVisible(running);
	}


	/**
	 * term must not be null, because the name adapter is attached to it here; close detaches it.
	 */
	public NewTermDialog(Shell parent, Term term, URI partURI) {
        super(parent);
        setTitle(Messages.NewTermDialog_CreateNewGlossaryTerm);
        this.term=term;
        term.eAdapters().add(termNameAdapter);
        this.partURI = partURI;
    }    
    
    @Override
    protected void preconfigureDialogArea(Composite dialogArea){
        
        // The superclass is expected to give the dialog area a GridLayout. Three columns fit the
        // rows built here: repository control spanning two columns plus the loading label, then
        // label, combo and create button, then the folder chooser spanning two columns.
        GridLayout layout = (GridLayout)dialogArea.getLayout();
        layout.numColumns = 3;

        
        repoControl = new RepositoryControl(dialogArea,SWT.NONE);
        // A new repository means a new glossary query; the folders and the target are refreshed
        // once its results arrive.
        repoControl.addRepositoryControlListener(new RepositoryControlListener() {
            @Override
            public void repositoryChanged(RepositoryControlEvent rcEvent) {
                refreshGlossaries();
            }
        });
        GridData layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        repoControl.setLayoutData(layoutData);
        
        queryRunning = new Label(dialogArea,SWT.NONE);
        queryRunning.setLayoutData(new GridData(SWT.END, SWT.DEFAULT, false, false));
        queryRunning.setText(LOADING_INDICATOR);
        queryRunning.setVisible(false);
        
        
        Label label = new Label(dialogArea,SWT.NONE);
        label.setText(Messages.NewTermDialog_Glossary);
        layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.LEFT;
        label.setLayoutData(layoutData);
        
        cViewer = new ComboViewer(dialogArea, SWT.READ_ONLY);
        layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        cViewer.getCombo().setLayoutData(layoutData);
        
        cViewer.setLabelProvider(new GlossaryEntryLabelProvider());
        // The viewer input is a Results object, and each of its entries becomes one combo item.
        cViewer.setContentProvider(new IStructuredContentProvider() {
            public Object[] getElements(Object inputElement) {
                return ((Results)inputElement).getEntries().toArray();
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });
        
        cViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				Entry entry = null;
				ISelection selection = event.getSelection();
				if(selection instanceof IStructuredSelection) {
					entry = (Entry)((IStructuredSelection)selection).getFirstElement();
					// An entry with an empty path counts as no selection, so refreshFolders falls
					// back to the part's own project and folder, and the target is cleared.
					if(entry!=null && entry.getPath().equals("")){ //$NON-NLS-1$
						//We have no value selected.
						entry=null;
					}
				}				
				refreshFolders(entry);
			}
        });
        
        
        createNew = new Button(dialogArea, SWT.PUSH);
        createNew.setText(Messages.NewTermDialog_CreateNewLabel);
        layoutData = new GridData();
        layoutData.horizontalAlignment = SWT.RIGHT;
        createNew.setLayoutData(layoutData);
        createNew.addMouseListener(new MouseAdapter() {
        	public void mouseUp(MouseEvent e) {
        		// The comparison needs the state mask to equal BUTTON1 exactly, so a release with
        		// modifier keys held does not open the wizard.
        		if(e.stateMask==SWT.BUTTON1){
        			
        			openNewGlossaryWizard();
        			
        		}
        	}

        	
        	});
        // Measures the folder label text in the dialog font so the chooser's label column gets a
        // matching width; the GC is disposed at once because it holds a native resource.
        GC gc = new GC(dialogArea);
        gc.setFont(JFaceResources.getDialogFont());
        int width = gc.textExtent(RDMUIMessages.FolderChooser_folder).x;
        gc.dispose();
        folderChooser = new FolderChooser(dialogArea, SWT.NONE, width, "", false); //$NON-NLS-1$
        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        gridData.horizontalSpan = 2;
        folderChooser.setLayoutData(gridData);
        folderChooser.setRepository(repoControl.getActiveRepository());
        
		// An empty folder field is filled with the no-folder label, so the field never shows
		// blank.
		folderChooser.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				if (folderChooser.getResourceValue() == null || folderChooser.getResourceValue().length() <= 0) {
					folderChooser.setResourceValue(RDMUIMessages.FolderChooser_no_folder_label);
				}
			}
		});
    }
    
    /**
     * Creates the new-glossary wizard with the part's project as default and opens it modally
     * without opening an editor. When the wizard finishes with a created URI, that glossary
     * becomes the selected setting and the list is queried again so it can be selected.
     */
    protected void openNewGlossaryWizard() {
    	
    	IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry()
		.findWizard(NEW_GLOSSARY_WIZARD_ID);
    
    	
    	NewDocumentWizard wizard = null;
		if(descriptor!=null) { 
			try { 
				wizard = (NewDocumentWizard)descriptor.createWizard();
				//Set the default project
				URL url = null;
				try {
					// A malformed part URL is only logged; the wizard still opens, just without a
					// default project.
					url = new URL(partURI.toString());
					Project proj = ProjectUtil.getInstance().getProject(url);
					wizard.setDefaultProject(proj);
				} catch (MalformedURLException e) {
					RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
				}
				
				
			} catch(CoreException ex) { 
				// If the wizard can't be created, wizard stays null, the error goes to the status
				// area and nothing opens.
				updateStatus(new Status(IStatus.ERROR, "com.ibm.rdm.ba.glossary.ui.form", Messages.NewTermDialog_CouldNotOpenError, ex)); //$NON-NLS-1$
			}
		}
		if(wizard!=null){
			wizard.init(PlatformUI.getWorkbench(),StructuredSelection.EMPTY);
			wizard.setOpenEditor(false);
			WizardDialog dialog = new WizardDialog(getShell(),wizard);
			if(dialog.open()==Window.OK){
				//Show the new glossary.
				URI uri = wizard.getCreatedURI();
				if(uri!=null){
					URL url = null;
					try {
						url = new URL(uri.toString());
					} catch (MalformedURLException e) {
						//no op
					}
					if(url!=null){
						// setSelectedGlossary saves the URL and reruns restoreDialogSettings,
						// which may switch repository before querying again.
						setSelectedGlossary(url);
					}
					
				}
			}
		}
	}
    
    


    
    /**
     * With a glossary entry, the chooser shows that glossary's project and parent folder. With
     * null, it shows the part's own project and folder, but only when that project belongs to the
     * active repository; otherwise the project name stays null. It ends by updating the target,
     * which reruns validation.
     */
    protected void refreshFolders(Entry glossaryEntry){
        
        Repository repo = repoControl.getActiveRepository();
        
        folderChooser.setRepository(repo);
        
        String projectName = null;
        FolderTag folder = null;
        
        
        
        if(glossaryEntry==null){
        	URL url;
			try {
				url = new URL(partURI.toString());
		    	Project proj = ProjectUtil.getInstance().getProject(url);
		    	// Repositories are compared by identity, so a part stored in another repository
		    	// leaves the project name and folder empty.
		    	if(proj!=null && proj.getRepository()==repo){
		    		projectName=proj.getName();
		    		folder = FolderUtil.getParentFolder(proj, url);
		    	}
		    	
			} catch (MalformedURLException e) {
			}
        }else{
        	projectName = glossaryEntry.getProjectName();
        	folder = FolderUtil.getParentFolder(ProjectUtil.getInstance().getProject(glossaryEntry), glossaryEntry.getUrl());
        }
        
        folderChooser.setProjectName(projectName);
        
        // A folder whose parent is null is the project root and is shown with the root-folder
        // label, as is a missing folder.
        if(folder!=null && folder.getParent()!=null){
        	folderChooser.setFolder(folder);
        }else{
        	folderChooser.setResourceValue(RDMUIMessages.FolderChooser_root_folder_label);
        }

        folderChooser.validateFolder();
        
        updateTarget(glossaryEntry);
        
    }
    
    
    /**
     * Builds a query for resources with the glossary MIME type in the active repository, fetching
     * parent folder, URL, name and context id, sorted by name, and schedules it after the
     * key-press delay. The active repository must not be null.
     */
    protected void refreshGlossaries(){
        
        
        Repository repo = repoControl.getActiveRepository();

        query = new Query();

        query.addCondition(ResourceParameters.newFormatParameter(new String[]{MimeTypeRegistry.GLOSSARY.getMimeType()}));

        query.addProperty(new QueryProperty[]{ResourceProperties.PARENT_FOLDER, ResourceProperties.URL,
                ResourceProperties.NAME, ResourceProperties.RESOURCE_CONTEXT_ID});
        query.setRepository(repo.getJFSRepository());
        query.setEntryClass(Entry.class);
        
        
        query.setSortBy(new QueryProperty[]{ResourceProperties.NAME});
        
        refreshResults();
        
    }
    
    /**
     * Looks for the saved glossary URL among the results. If it is absent and the URL belongs to
     * the active repository, the entry is fetched directly and appended, so the last used glossary
     * can still be selected.
     */
    protected void primRefreshGlossaries(Results rSet){
        
        URL url = getSelectedGlossaryDialogSetting();
        Entry selectedEntry = null;
        
        if(url!=null){
        	for(Entry entry : rSet.getEntries()){
        		if(url.equals(entry.getUrl())){
        			selectedEntry = entry;
        			break;
        		}        		       		
        	}
        	
        	if(selectedEntry==null){
        		//See if that glossary still exists;
        		Repository repo = repoControl.getActiveRepository();
        		Repository selectedEntryRepo = RepositoryList.getInstance().findRepositoryForResource(url);
        		if(selectedEntryRepo == repo){
	        		selectedEntry = FetchProperties.fetch(repo.getJFSRepository(), url.toString(), Entry.class);	
	        		if(selectedEntry!=null){
	        			// Appended to the results before they become the viewer input, so the
	        			// combo can show and select it.
	        			rSet.getEntries().add(selectedEntry);
	        		}
        		}
        	}
        }
        
        
        

        // The input is set first, because a selection can only be made among elements the viewer
        // already holds.
        cViewer.setInput(rSet);
        if(selectedEntry!=null){
        	cViewer.setSelection(new StructuredSelection(selectedEntry));
        }
        refreshFolders(selectedEntry);
        updateTarget(selectedEntry);
    }

	private FolderChooser folderChooser;



    @Override
    protected Control createDialogArea(Composite parent) {
        // The superclass builds the controls; restoreDialogSettings then picks the repository and
        // starts the first glossary query.
        Control control = super.createDialogArea(parent);
        restoreDialogSettings();
        IWorkbenchHelpSystem workbenchHelp = PlatformUI.getWorkbench().getHelpSystem();
        workbenchHelp.setHelp(control,
                "com.ibm.rdm.ba.glossary.ui.gloss0200"); //$NON-NLS-1$
        return control;
    }
    
    @Override
    public boolean close() {
    	// The adapter is removed only when the dialog actually closed, so a refused close keeps
    	// validation live.
    	boolean closed = super.close();
    	if(closed && term!=null){
    		term.eAdapters().remove(termNameAdapter);
    	}
    	return closed;
    }
    
    
    @Override
    protected void configureGraphicalViewer() {
        super.configureGraphicalViewer();
        
        GridData layoutData = new GridData();
        // The graphical viewer spans all three grid columns below the selection rows.
        layoutData.horizontalSpan = 3;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        graphicalViewer.getControl().setLayoutData(layoutData);
    }

    public Term getTerm() {
        return term;
    }
    public URI getNewTermURI(){
    	return termURI;
    }
    

    public Entry getTarget() {
        return selectedGlossaryEntry;
    }
    
    
    
    

    
    /**
     * A null or empty name, or a name ResourceUtil rejects, puts an error in the status and
     * returns false.
     */
    protected boolean validateTerm() {
        if (term.getName() == null || term.getName().length() == 0) {
            updateStatus(new Status(IStatus.ERROR,
                    "com.ibm.rdm.ba.glossary.ui.form", Messages.NewTermDialog_NameEmptyError)); //$NON-NLS-1$
            return false;
        }
        
        if(!ResourceUtil.isValidResourceName(term.getName())){
            updateStatus(new Status(IStatus.ERROR,
                    "com.ibm.rdm.ba.glossary.ui.form", //$NON-NLS-1$
                    RDMUIMessages.RenameArtifactAction_Invalid_Characters));
            return false;
        }
        
        return true;
    }
    
    /**
     * Fails with a prompt to pick a glossary while no target is set.
     */
    protected boolean validateTarget() {
        if (selectedGlossaryEntry == null) {
            updateStatus(new Status(IStatus.ERROR,
                    "com.ibm.rdm.ba.glossary.ui.form", Messages.NewTermDialog_SelectGlossary)); //$NON-NLS-1$
            return false;
        }
        
        return true;
    }
    
    
    
    /**
     * The checks short-circuit in order, so only the first failure's status is shown; the OK
     * status is set only when all three pass.
     */
    @Override
    protected boolean validate() {
    	
        if (super.validate() && validateTerm() && validateTarget()) {
            updateStatus(Status.OK_STATUS);
            return true;
        }
        return false;
    }
    
    /**
     * Null is allowed and clears the target; validation reruns either way.
     */
    protected void updateTarget(Object value){
        assert (value instanceof Entry) || value==null;
        
        selectedGlossaryEntry = (Entry)value;
        validate();
    }
    
    @Override
    protected void okPressed() {
        // Dialog settings are saved only when creation succeeded. On failure the dialog stays open
        // and the OK button is enabled again so the user can retry.
        if (validate() && createGlossaryTerm()) {
        	super.okPressed();
            saveDialogSettings();
        } else {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }
    
    protected IDialogSettings getDialogSettings(){
        IDialogSettings settings = GlossaryUIFormPlugin.getDefault().getDialogSettings();
        IDialogSettings dialogSettings = settings.getSection(DIALOG_SETTINGS_SECTION_NAME);
        if (dialogSettings == null) {
            dialogSettings = settings.addNewSection(DIALOG_SETTINGS_SECTION_NAME);
        }
        return dialogSettings;
    }

    
    /**
     * Returns the repository of the saved glossary URL, or of the part URL if no glossary is
     * saved, and falls back to the default repository. For example, with no saved setting and a
     * malformed part URI, both lookups are skipped and the default repository is returned.
     */
    protected Repository computeRepository(){

    	URL url = getSelectedGlossaryDialogSetting();
        
    	if(url==null){
    		try {
				url = new URL(partURI.toString());
			} catch (MalformedURLException e) {
				//no op
			}
    	}
    	Repository repo = null;
       
        if(url!=null){
        	repo = RepositoryList.getInstance().findRepositoryForResource(url);
        }
        
        if(repo==null){
        	//Pick the default
        	repo = RepositoryList.getInstance().getDefaultRepository();
        }
        
        return repo;
        
    }
    
    protected void restoreDialogSettings() {
        Repository repo = computeRepository();
        
        // The repository is set only when it differs from the active one.
        if(repo!=null && repoControl.getActiveRepository()!=repo){    	
        	repoControl.setSelectedRepository(repo);
        }
        refreshGlossaries();
    }
    
    protected void setSelectedGlossary(URL url){
    	getDialogSettings().put(SELECTED_GLOSSARY_SETTING_ID, url.toString());
    	restoreDialogSettings();    	
    }
    
    protected URL getSelectedGlossaryDialogSetting(){
    	URL url = null;
        String urlStr = getDialogSettings().get(SELECTED_GLOSSARY_SETTING_ID);
        if (urlStr != null) {
            try {
				url = new URL(urlStr);	
			} catch (MalformedURLException e) {
				//no op
			}
        }    	    
        return url;
    }
    
    
    /**
     * With no target, the key is set to null, so the next opening falls back to the part's
     * repository.
     */
    protected void saveDialogSettings() {
        if (selectedGlossaryEntry != null) {
            URL url = selectedGlossaryEntry.getUrl();
            getDialogSettings().put(SELECTED_GLOSSARY_SETTING_ID, url.toString());
        }else{
            getDialogSettings().put(SELECTED_GLOSSARY_SETTING_ID, (String)null);
        }
    }
    
    /**
     * Loads the selected glossary through the workbench editing domain's resource set and takes
     * the first root object as the Glossary. It creates the term resource in the folder's project,
     * then saves the term into the chosen folder. Returns false when there is no target, no
     * editing domain or no created resource; an IOException from saving is put in the status.
     */
    protected boolean createGlossaryTerm() {
        if (selectedGlossaryEntry == null) {
            return false;
        }
        TransactionalEditingDomainImpl domain = WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        if (domain != null) {
            Glossary g = null;
            
            // The folder chooser must hold a folder here, since its repository and project name
            // give the project the term is created in.
            FolderTag folder = folderChooser.getFolder();
	    	Project proj = Factory.createProject(folder.getRepository(), folder.getProjectName());    	
            
            
            URI glossaryURI = URI.createURI(selectedGlossaryEntry.getUrl().toString());
            Resource resource = domain.getResourceSet().getResource(glossaryURI, true);
            g = (Glossary)resource.getContents().get(0);

            termURI = GlossaryUtil.createTermResource(term, g, proj);
            

            if(termURI!=null){
            	try {
					// saveTerm's result replaces the URI from createTermResource and is what
					// getNewTermURI later returns.
					termURI = GlossaryUtil.saveTerm(term, g, proj, folder);
					return true;
				} catch (IOException e) {
		            updateStatus(new Status(IStatus.ERROR,
		                    	"com.ibm.rdm.ba.glossary.ui.form", e.getLocalizedMessage())); //$NON-NLS-1$
		            return false;
				}
            }
            
        }
        return false;
    }

    @Override
    protected Object getCurrentContents() {
        // The viewer's contents is the term itself, so the edit part factory receives it as its
        // model.
        return getTerm();
    }

    @Override
    protected EditPartFactory getEditPartFactory() {
        // Only Term models get an edit part, an EditableTermEditPart; any other model gets null.
        return new EditPartFactory() {
            public EditPart createEditPart(EditPart context, Object model) {
                if (model instanceof Term) {
                    return new EditableTermEditPart((Term)model);
                }
                return null;
            }
        };
    }
    
}
