/*
 * Collects workbench selections as URLs, shows one download page for them, and on finish runs that
 * page's download manifest through DownloadHelper in a forked, cancellable operation. Callers pass
 * the selection through setSelectedObjects before addPages, because the page receives the list
 * when it is built. The destination and option flags are copied from the page into fields that
 * other code reads through the getters after a finish. Result lines from the download appear in a
 * read-only report dialog, and the page then saves its settings into the wizard's dialog-settings
 * section.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.download.DownloadHelper;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class DownloadWizard extends Wizard implements
		IWorkbenchWizard {

	protected IStructuredSelection selection;
	protected DownloadPage downloadPage;

	protected String defaultDestinationPath = null;
	private String destinationPath;
	/**
	 * These boxed flags stay null until performFinish copies them from the page, so the getters
	 * return null before any finish.
	 */
	private Boolean shouldArchive;
	private Boolean downloadComments;
	private Boolean downloadTags;
	/**
	 * Starts empty; setSelectedObjects replaces this reference rather than filling it, so a page
	 * built earlier keeps the old list.
	 */
	private List<URL> selectedObjects = new ArrayList<URL>();

	/**
	 * Holds the most recently constructed wizard, since every constructor run overwrites it;
	 * getInstance builds a new one only when none exists yet.
	 */
	private static DownloadWizard INSTANCE;	
	
    public static final String DOWNLOAD_WIZARD_DIALOG_SETTINGS_SECTION = "com.ibm.rdm.ui.wizards.DownloadWizard"; //$NON-NLS-1$ 
	
	public static final String DOWNLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID = "DOWNLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID"; //$NON-NLS-1$ 
	public static final String DOWNLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID = "DOWNLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID"; //$NON-NLS-1$ 
	public static final String DOWNLOAD_PAGE_DOWNLOAD_COMMENTS_DIALOG_SETTING_ID = "DOWNLOAD_PAGE_DOWNLOAD_COMMENTS_DIALOG_SETTING_ID"; //$NON-NLS-1$ 
	public static final String DOWNLOAD_PAGE_DOWNLOAD_TAGS_DIALOG_SETTING_ID = "DOWNLOAD_PAGE_DOWNLOAD_TAGS_DIALOG_SETTING_ID"; //$NON-NLS-1$ 
	
    public DownloadWizard() {
        super();

        setWindowTitle(RDMUIMessages.DownloadWizardPage_Title);
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(getImageDescriptor());
        // Attaches the persistent settings section in the constructor, so it is in place before
        // any page exists.
        initDialogSettings();
        INSTANCE = this;
    }
    
    public static DownloadWizard getInstance()
    {
    	if (INSTANCE == null)
    		INSTANCE = new DownloadWizard();
    	
    	return INSTANCE;
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }
    
	public void addPages() {
		// The page gets the list held at this moment, so setSelectedObjects must already have run.
		downloadPage = new DownloadPage(selectedObjects);
		this.addPage(downloadPage);
	}
	
	@Override
	public boolean performCancel() {
	    return super.performCancel();
	}
	
    public boolean performFinish() {

    	boolean success = true;
    	
    	// The manifest and options are read here on the UI thread; the forked runnable below
    	// touches only the manifest.
    	final Manifest manifest = downloadPage.getDownloadManifest();
    	
		destinationPath = downloadPage.getDestinationPath();
		shouldArchive = downloadPage.getShouldArchive();
		downloadComments = downloadPage.getDownloadComments();
		downloadTags = downloadPage.getDownloadTags();
		// Filled by the worker thread and read after run returns; it stays empty if
		// downloadManifest throws, because addAll never runs then.
		final List<String> results = new ArrayList<String>();
    	
    	IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(monitor);
                } catch (Exception e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
            
            private void doFinish(IProgressMonitor monitor) throws Exception 
            {
            	results.addAll(DownloadHelper.getInstance().downloadManifest(manifest, monitor));
            }		

        };
		 		
        try {
            // fork=true runs the download off the UI thread, and cancelable=true lets the user
            // stop it, which surfaces as InterruptedException.
            getContainer().run(true, true, op);     
        } catch (InterruptedException e) {
            // A cancel returns false, so the wizard stays open and neither the report nor the
            // settings save runs.
            return false;
        } catch (InvocationTargetException e) {
            // The cause wrapped by the runnable is logged and its message shown; execution then
            // continues, so the settings are still saved.
            Throwable realException = e.getTargetException();
            RDMPlatform.log(RDMUIPlugin.getPluginId(), RDMUIMessages.DownloadWizard_Download_Failed, realException, -1);
            MessageDialog.openError(getShell(), RDMUIMessages.DownloadWizard_Error, realException.getMessage());
        }
        
        // After a failed download, results is empty and no report opens. Settings are saved next:
        // with archiving, destination C:\out and manifest project Alpha, the saved location is
        // C:\out\Alpha.
        showReportDialog(results);
        
        // Save the download wizard page settings for the last download.
        // When archiving, the location is determined by the manifest's project
        downloadPage.saveDownloadPanelSettings( shouldArchive.booleanValue() ? (destinationPath + "\\" + DownloadHelper.getInstance().getManifestProject(manifest).getName()) : destinationPath );  //$NON-NLS-1$ 

    	// success is never changed, so any finish that is not cancelled returns true and closes
    	// the wizard, even after the error dialog.
    	return success;
	}
    
    private void showReportDialog(final List<String> results) {
    	if (results.size() == 0)
    		return;
    	
		// A modal dialog is built on each call; open blocks until the user presses OK.
		Dialog resultDlg = new Dialog(getShell())
	      {
	    	private Text reportText;

	    	@Override
	        public void create() 
	        {
	          super.create();
	          // The title is set after super.create because the shell exists only from then on.
	          getShell().setText(RDMUIMessages.DownloadWizard_download_results);
	        }
	        
	    	@Override
	        protected Control createDialogArea(Composite parent) 
	        {
	        	  Label totalSelectedLabel = new Label(parent, SWT.NONE);
	        	  totalSelectedLabel.setText(RDMUIMessages.DownloadWizard_results);
	        	  
	        	  GridData gridData = new GridData(SWT.BEGINNING);
	        	  totalSelectedLabel.setLayoutData(gridData);
	        	  
	              gridData = new GridData(SWT.BEGINNING);
	              // Read-only multi-line field; each result line is appended through the
	              // DownloadWizard_Line_NewLine pattern.
	              reportText = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	              reportText.setEditable(false);
	              gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	              gridData.grabExcessHorizontalSpace = true;
	              // Spans two columns, asks for about 400 by 200 pixels, and grows with the
	              // dialog.
	              gridData.horizontalSpan = 2;
	              gridData.grabExcessVerticalSpace = true;
	              gridData.heightHint = 200;
	              gridData.widthHint = 400;
	              reportText.setLayoutData(gridData);
	              reportText.setBackground(ColorConstants.white);
	              
	              
	              for (String line : results)
	              {
	            	reportText.append(NLS.bind(RDMUIMessages.DownloadWizard_Line_NewLine,line));
	              }
	              
	          // The label and text go straight into parent; the superclass call adds its own area
	          // composite, and that composite is what gets returned.
	          return super.createDialogArea(parent);
	        }

	        protected void createButtonsForButtonBar(Composite parent) 
	        {
	            // Only an OK button is created, so the report can only be acknowledged.
	            createButton(parent, IDialogConstants.OK_ID,
	                    IDialogConstants.OK_LABEL, true);
	        }
	        
	      };
	      resultDlg.open();    	
    }
    
    private ImageDescriptor getImageDescriptor() {
    	return Icons.DOWNLOAD_WIZARD_BANNER;
    }
    
    public void setFile(String filePath) {
    	defaultDestinationPath = filePath;
    }
    
    public String getDestinationPath() {
    	return destinationPath;
    }
    
    public Boolean getShouldArchive() {
    	return shouldArchive;
    }
    
    public Boolean getDownloadComments() {
    	return downloadComments;
    }
    
    public Boolean getDownloadTags() {
    	return downloadTags;
    }
    
    /**
     * Each selected object is turned into a URL; objects that give none are dropped, and two
     * selections that resolve to the same URL yield one entry.
     */
    public void setSelectedObjects(List selObjects) {
    	List selectedObjectsURL = new ArrayList();
    	URL url = null;
    	
    	for (Object element : selObjects)
    	{
    		url = getSelectedURL(element);
    		if (url != null && !selectedObjectsURL.contains(url))
    			selectedObjectsURL.add(url);    			
    	}
    	
    	selectedObjects = selectedObjectsURL;
    }
    
    private URL getSelectedURL(Object object)
    {
    	URL url = null;

    	try 
    	{
	    	// Objects that are not IAdaptable give null without trying the editor fallback.
	    	if (object instanceof IAdaptable)
	    	{
	    		IAdaptable adaptable = (IAdaptable)object;
				url = adaptable.getAdapter(URL.class);
				
				if (url == null)
				{
					// No URL adapter: fall back to the document open in the edit part's editor.
					url = checkForDocumentURL(object);				
				}
	    	}
    	}
    	catch (NullPointerException e)
    	{
    		// A NullPointerException thrown while adapting also goes to the same fallback instead
    		// of propagating.
    		url = checkForDocumentURL(object);
    	}

    	return url;
    }
    
    private URL checkForDocumentURL(Object object)
    {
    	URL url = null;
    	
		if (object instanceof EditPart)
    	{
    		EditPart editPart = (EditPart)object;
    		// The editor is looked up under the property key built from
    		// IWorkbenchPart.class.toString(), so the key string has to match exactly.
    		IEditorPart editor = (IEditorPart) editPart.getViewer().getProperty( IWorkbenchPart.class.toString() );
    		
    		try
    		{
    			// The editor input is cast to PathEditorInput and its URI text becomes the URL; a
    			// null editor or a URI that is not a valid URL both give null.
    			url = new URL( ((PathEditorInput)editor.getEditorInput()).getURI().toString() );
    		}
    		catch (MalformedURLException e)
    		{ url = null; }
    		catch (NullPointerException npe)
    		{ url = null; }
    	}
		
		return url;
    }
    
	/**
	 * Initialize dialog settings
	 */
	private void initDialogSettings() {
		IDialogSettings dialogSettings = RDMUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section;
		// Reuses the section stored under the wizard's class name, or creates it on first use, so
		// values persist between runs.
		section= dialogSettings.getSection(DOWNLOAD_WIZARD_DIALOG_SETTINGS_SECTION);
		if (section == null) {
			section= dialogSettings.addNewSection(DOWNLOAD_WIZARD_DIALOG_SETTINGS_SECTION);
		}
		setDialogSettings(section);
	}
	
	@Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);

        // The shell may not exist yet when the controls are built, so help is attached only when
        // there is one.
        if (getShell() != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(),
            		RDMUIPlugin.DOWNLOAD_FROM_SERVER_CSH);
        }
    }	
}
