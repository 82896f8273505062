/*
 * A modal status dialog that lets the user pick one existing repository artifact, optionally
 * limited to a single MIME type, and turns that choice into a path and an
 * ArtifactList.ArtifactDetail. The super call in createContents builds the dialog area
 * (initialize, createWorkArea, createPanelArea, createPanels) and then the button bar. After that,
 * initializeDialogValues shows the default panel and fills it with a repository, a default URI and
 * a MIME filter. Panels sit in a StackLayout and are indexed by enum ordinal, both in the panels
 * list and in the completed flags. A panel's change events set its flag, and that flag decides
 * whether OK is enabled. After OK, callers read the choice through getSelectedArtifactPath or
 * getArtifactDetail.
 */
package com.ibm.rdm.ui.reporting.ui;

import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.reporting.ReportingActivator;
import com.ibm.rdm.ui.reporting.utils.ArtifactList;
import com.ibm.rdm.ui.reporting.wizards.ReportExistingResourcePanel;
import com.ibm.rdm.ui.widget.ExistingResourcePanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CreateAddArtifactDialog extends StatusDialog {
   
        
    /**
     * Lower bounds, in pixels, that getInitialSize enforces on the computed shell size.
     */
    protected static int MIN_WIDTH = 400;
    protected static int MIN_HEIGHT = 450;
    
    /**
     * Panel currently on top of the stack; null until switchToPanel first runs, so isComplete and
     * checkCompletion must not run before then because they take its ordinal.
     */
    private ArtifactCreateType    currentPanelType= null;
    private ArtifactCreateType    defaultPanelType = ArtifactCreateType.EXISTING;
    /**
     * Indexed by ArtifactCreateType ordinal, so createPanels must add panels in ordinal order for
     * getPanel to return the right one.
     */
    private ArrayList<Composite>  panels = new ArrayList<Composite>(ArtifactCreateType.values().length);
    /**
     * One completion flag per enum constant, reset to false by initialize and set from panel
     * events through setCompleted.
     */
    private boolean[] completed = new boolean[ArtifactCreateType.values().length];
    
    /**
     * Foreground colour of the bold panel heading; static, so every instance shares this one
     * Color.
     */
    protected final static Color COLOR_PANELLABEL_FG=new Color(null,60,114,200);
    /**
     * Owned by this dialog instance. configureShell disposes it when this dialog's shell closes.
     */
    private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
    
    private Map<ArtifactCreateType, ImageDescriptor> imageDescriptors;
    /**
     * Set only by performLinkToExistingResource from the panel's current selection; null until
     * that runs.
     */
    private URI AddArtifactURI;
    
    /**
     * Handed to the existing-resource panel as its default selection in initializePanelValues.
     */
    protected URI defaultExistingAddArtifactURI = null;
    /**
     * If still null when initializeDialogValues runs, replaced by the repository list's default
     * before the panel receives it.
     */
    protected Repository defaultRepository = null;
    protected FolderTag defaultFolder = null;
    private Composite panelGroup;
    
    private Label panelGroupLabel;
    
    private String contentType;
    
	/**
	 * contentType is a MIME type string; when the registry recognizes it, the existing panel is
	 * limited to that type, and it is also copied into the ArtifactDetail that getArtifactDetail
	 * returns.
	 */
	public CreateAddArtifactDialog(Shell parentShell, String contentType) {
        super(parentShell);
        // Adds SWT.RESIZE to the inherited shell style so the user can enlarge the dialog.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.contentType = contentType;
    }
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
	    Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout(2, false);
	    layout.marginHeight = 0;
		layout.marginWidth = 0;
	    layout.verticalSpacing = 0;
	    layout.horizontalSpacing = 0;
	    composite.setLayout(layout);
	    composite.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	    // Resets the flags before the panels are built, so every newly built dialog area starts
	    // with all types incomplete.
	    initialize();
	    
	    createWorkArea(composite);
	    applyDialogFont(composite);
	
	    return composite;
    }
	
	protected String getHelpContextId() {
		return ReportingActivator.Reporting_CSH;
	}
	
	protected void initialize() {
		for (int i = 0; i < completed.length; i++) {
			completed[i] = false;
		}
	}
	
	protected void createWorkArea(Composite composite) {
		createPanelArea(composite);
	}

	/**
	 * Built lazily on first use. Only EXISTING gets a descriptor, so getTargetImage looks up null
	 * for any other type.
	 */
	protected Map<ArtifactCreateType, ImageDescriptor> getImageDescriptors() {
	    if (imageDescriptors == null) {
	    	imageDescriptors = new HashMap<ArtifactCreateType, ImageDescriptor>();
	    	ImageDescriptor descriptor = ImageDescriptor.createFromFile(getClass(), "/icons/etool16/existing-link.png"); //$NON-NLS-1$
	    	imageDescriptors.put(ArtifactCreateType.EXISTING, descriptor);
	    }
	    return imageDescriptors;
	}

	/**
	 * Starts from the shell's preferred size and raises each dimension to its minimum: a computed
	 * 320 x 500 becomes 400 x 500, while 600 x 700 is kept unchanged.
	 */
	protected Point getInitialSize() {
	    Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    if (size.x < MIN_WIDTH) size.x = MIN_WIDTH;
	    if (size.y < MIN_HEIGHT) size.y = MIN_HEIGHT;
	    return size;
	}
	
	protected Image getTargetImage(ArtifactCreateType panelType) {
	    // The image comes from this dialog's manager, so it is released when that manager is
	    // disposed.
	    return resourceManager.createImage(getImageDescriptors().get(panelType));
	
	}

	protected ArtifactCreateType[] getTargetTypes() {
		return new ArtifactCreateType[] { ArtifactCreateType.EXISTING };
	}
	
	/**
	 * Builds a bordered two-column grid with a heading label spanning both columns above a
	 * StackLayout group. Only the stack's topControl is visible, and switchToPanel chooses it
	 * later.
	 */
	protected void createPanelArea(Composite composite) {
		Composite panelComposite = new Composite(composite, SWT.BORDER);
		panelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panelComposite.setLayout(new GridLayout(2, false));
		panelComposite.setSize(500,400);
		
		GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 125;
		
		panelGroupLabel = new Label(panelComposite,SWT.NONE);
		  gd=new GridData(GridData.FILL,GridData.FILL,true,false);
		  gd.horizontalSpan=2;
		  panelGroupLabel.setLayoutData(gd);
		  panelGroupLabel.setForeground(COLOR_PANELLABEL_FG);
		  panelGroupLabel.setFont(getPanelLabelFont());
		
		
		panelGroup=new Composite(panelComposite, SWT.NONE);
		gd=new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.horizontalSpan=2;
		gd.verticalIndent=0;
		gd.horizontalIndent=0;
		panelGroup.setLayoutData(gd);
		// Must stay a StackLayout, because switchToPanel casts panelGroup's layout to that type.
		panelGroup.setLayout(new StackLayout());
		
		createPanels(panelGroup);
	}

	protected Composite createExistingPanel(Composite parent) {
		ReportExistingResourcePanel existingPanel = new ReportExistingResourcePanel(parent, SWT.NONE); 
		// Each change in the panel records whether a complete choice exists and refreshes the OK
		// button at once.
		existingPanel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(ArtifactCreateType.EXISTING, event.isComplete());
				checkCompletion();
			}
		});
		return existingPanel;
	}
	
    protected void checkCompletion() {
        // Enables OK exactly when the current panel's completed flag is true; it needs the OK
        // button, so it can run only after createButtonsForButtonBar.
        getButton(IDialogConstants.OK_ID).setEnabled(isComplete());
    }

	protected boolean isComplete() {
		return completed[getCurrentPanelType().ordinal()];
	}

    /**
     * Create each of the panels.
     */
    protected void createPanels(Composite parent) {
        // Each returned type must add exactly one panel, in ordinal order, to keep the index
        // lookup in getPanel valid.
        ArtifactCreateType types[] = getTargetTypes();

        for (ArtifactCreateType type : types) {
	        switch (type) {
	        case EXISTING:
	        	panels.add(createExistingPanel(parent));
	        	break;
	        default:
	            break;
	        }
        }
    }
	
    protected void createTargetTypeArea(Composite composite) {
    	Composite targetGroup=new Composite(composite, SWT.BORDER);
    	targetGroup.setBackground(ColorConstants.white);
		GridData gd=new GridData(SWT.FILL,SWT.FILL,false,true);
		targetGroup.setLayoutData(gd);
		GridLayout layout=new GridLayout(1, true);
		layout.marginWidth=0;
		layout.marginHeight=0;
		targetGroup.setLayout(layout);

		FigureCanvas targetCanvas=new FigureCanvas(targetGroup);
		gd=new GridData(SWT.FILL,SWT.FILL,true,false);
		gd.verticalIndent=8;
		gd.widthHint=100;
		targetCanvas.setLayoutData(gd);
		
		targetGroup.setVisible(false);
	}

		protected void switchToPanel(ArtifactCreateType type) {

			Composite switchPanel=getPanel(type);

			// On the first call no panel is current, so nothing is cancelled. Afterwards, any
			// search still running in the outgoing existing panel is stopped before that panel is
			// hidden.
			if (getCurrentPanelType() != null)
	        {
		        switch (getCurrentPanelType()) {
		        case EXISTING:
		        	getExistingResourcePanel().cancelSearch();
		            break;
		        default:
		            break;
		        }
	        }
	        
	        panelGroupLabel.setText(getPanelLabel(type));
	        
			currentPanelType=type;
			StackLayout layout=(StackLayout)panelGroup.getLayout();
			// Setting topControl alone changes nothing on screen; panelGroup.layout() applies it.
			layout.topControl=switchPanel;
			panelGroup.layout();
			
			// Re-evaluated because the OK state depends on which panel is now current.
			checkCompletion();
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			// OK starts disabled and is enabled only through checkCompletion, once the panel
			// reports a complete selection.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));
		}
		
		protected Control createContents(Composite parent) {
		    // The super call builds the dialog area and the button bar first, so the panels and
		    // the OK button exist when initializeDialogValues switches panels and checks
		    // completion.
		    Control control = super.createContents(parent);
		    initializeDialogValues();
		    return control;
		}
		
		protected void initializeDialogValues() {
		    // Runs before the repository default is resolved and before the panel is filled, so
		    // the first completion check sees the flag that initialize left false.
		    switchToPanel(defaultPanelType);
		    
		    if(defaultRepository == null){
		    	defaultRepository = RepositoryList.getInstance().getDefaultRepository();
		    }

		    ArtifactCreateType types[] = getTargetTypes();
		    for (ArtifactCreateType type : types) {
		    	initializePanelValues(type);
		    }
		}

		/**
		 * A null or unrecognized contentType leaves includeList null, and then no MIME filter is
		 * set on the panel.
		 */
		protected void initializePanelValues(ArtifactCreateType type) {
		    List<MimeType> includeList = null;
		    if (contentType != null) {
				MimeType mType = MimeTypeRegistry.findMimeTypeForMimeTypeString(contentType);
				if (mType != null) {
					includeList = Collections.singletonList(mType);
				}
			}
			switch (type) {
			case EXISTING: {
				ExistingResourcePanel existingPanel = getExistingResourcePanel();
				existingPanel.setRepository(defaultRepository);
				existingPanel.setDefaultSelectedURI(defaultExistingAddArtifactURI);
				if (includeList != null) {
					existingPanel.setIncludeMimeTypes(includeList);
				}
				break;
			}
			default:
			    break;
			}
		}

	    protected void configureShell(Shell newShell)
	    {
	        super.configureShell(newShell);
	
	        newShell.setText(Messages.CreateLinkDialog_Existing + "..."); //$NON-NLS-1$
	
	        // release this dialog's images and fonts when the shell is disposed
	        newShell.addListener (SWT.Dispose, new Listener () {
	                public void handleEvent (Event e) {
		            	// Disposes this dialog's manager. Other dialogs own their own managers.
		            	resourceManager.dispose();
	                }
	        });
	
	    }
	    
	    /**
	     * Closes only when the current panel is EXISTING. For any other type the dialog stays open
	     * and shows an error status made of two reporting messages around the lower-cased type
	     * name.
	     */
	    protected void okPressed(){
	    	
	    	boolean close = false;
	    	
	        switch (getCurrentPanelType()) {
	        case EXISTING:
	            close = true;
	        	break;
	        }

	        if (close) {
	        	super.okPressed();
	        }
	        else {
	        	updateStatus(new Status(IStatus.ERROR,
	        			ReportingActivator.getDefault().getBundle().getSymbolicName(),
	        			com.ibm.rdm.ui.reporting.Messages.CreateBrowseImageDialog_NoImage + 
	        			getCurrentPanelType().name().toLowerCase() + 
	        			com.ibm.rdm.ui.reporting.Messages.CreateBrowseImageDialog_Image));
	        }
	    }
	    
	    /**
	     * Return the URI to be linked to.
	     *
	     * @return the URI to be linked to.
	     */
	    public URI getLinkTargetURI() {
	    	return AddArtifactURI ;
	    }
	
	    protected Composite getPanel(ArtifactCreateType type) {
	        return panels.get(type.ordinal());
	    }
	
	    protected String getButtonLabel(ArtifactCreateType type){
	        switch(type){
	        	case EXISTING:
	        		return Messages.CreateLinkDialog_Existing;
	        	default:
        			return null;
	        }
	    }

	    protected ArtifactCreateType getCurrentPanelType() {
	        return currentPanelType;
	    }

	    protected String getPanelLabel(ArtifactCreateType type) {
	        String label = null;
	        switch(type){
	        case EXISTING:
	        	label = Messages.CreateLinkDialog_Existing;
	        	break;
	        default:
	        }
	        return label;
	    }
	    
	    protected ReportExistingResourcePanel getExistingResourcePanel() {
	        return (ReportExistingResourcePanel) getPanel(ArtifactCreateType.EXISTING);
	    }
	    
        /**
         * Copies the first FontData of the shell font and keeps its name and height, adding
         * SWT.BOLD to its style. The font comes from resourceManager, so it is cached there and
         * released when the manager is disposed; null is returned if the device cannot create it.
         */
        protected Font getPanelLabelFont(){
            Font shellFont=getShell().getFont();
            FontData data=shellFont.getFontData()[0];
            FontData newData=new FontData(data.getName(),data.getHeight(),data.getStyle()|SWT.BOLD);
            FontDescriptor fontdesc =FontDescriptor.createFrom(newData);
            if(newData!=null){
            	fontdesc =FontDescriptor.createFrom(newData);
	            try {
	            	return resourceManager.createFont(fontdesc);
	            } catch(DeviceResourceException e) {
	            		// do nothing
	            }
            }
            return null;

        }

	    protected boolean performLinkToExistingResource() {
	        boolean result = true;

	        ExistingResourcePanel panel = getExistingResourcePanel();
	        // Copies the panel's current selection into AddArtifactURI, which getLinkTargetURI
	        // then returns; the method always reports true.
	        AddArtifactURI = panel.getSelectedURI();

	        return result;
	    }
	    
	    
	    public String getSelectedArtifactPath() {
	    	String ArtifactPath = null ;
	        // Re-reads the panel's selection on each call, and a URI must be selected because its
	        // toString is taken. Any type other than EXISTING yields null.
	        switch (getCurrentPanelType()) {
	        case EXISTING:
	        	performLinkToExistingResource();
	        	ArtifactPath = getLinkTargetURI().toString();
	        default:
	        }
	        
	        return ArtifactPath;
	    }
	    
	    public ArtifactList.ArtifactDetail getArtifactDetail() {
	    	ReportExistingResourcePanel panel = getExistingResourcePanel();
	    	ArtifactList.ArtifactDetail detail = new ArtifactList.ArtifactDetail();
	    	// Keeps the text after the last slash: a path a/b/_x gives the id _x. Text without a
	    	// slash is kept whole, because lastIndexOf returns -1 and the substring then starts at
	    	// 0. The name is cut the same way from the panel's resource name.
	    	detail.setId(getSelectedArtifactPath().substring(getSelectedArtifactPath().lastIndexOf("/")+1));
	    	detail.setName(panel.getResourceName().substring(panel.getResourceName().lastIndexOf("/") + 1));
	    	detail.setType(contentType);
	    	detail.setImage(panel.getResourceImage());
	    	return detail;
	    }
	    
		public void setDefaultCreateType(ArtifactCreateType type) {
			defaultPanelType = type;
		}

		public void setDefaultFolder(FolderTag defaultFolder) {
			this.defaultFolder = defaultFolder;
		}

		public void setDefaultRepository(Repository repository) {
			this.defaultRepository = repository;
		}

	    protected void setCompleted(ArtifactCreateType type, boolean complete) {
	    	// Only records the flag by ordinal; the OK button changes when checkCompletion runs
	    	// afterwards.
	    	completed[type.ordinal()] = complete;
	    }
	    
	    /**
	     * With EXISTING as the single constant, every ordinal lookup into panels and completed
	     * uses index 0.
	     */
	    public enum ArtifactCreateType{
			EXISTING			
		}
}
